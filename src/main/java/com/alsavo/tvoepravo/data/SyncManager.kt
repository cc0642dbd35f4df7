package com.alsavo.tvoepravo.data

/**
 * Null passes through. Every "=32" becomes "=96", for example "s=32&t=32" becomes "s=96&t=96".
 */
private fun String?.replace32To96(): String? = this?.replace("=32", "=96")
private fun String?.replace60To96(): String? = this?.replace("=60", "=96")
