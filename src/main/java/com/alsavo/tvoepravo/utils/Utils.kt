/*
 * Declares an empty singleton that holds no members or state.
 */
package com.alsavo.tvoepravo.utils

object Utils
