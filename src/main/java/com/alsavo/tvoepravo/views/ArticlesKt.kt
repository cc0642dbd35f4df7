@file:JvmName("ArticlesKt")

package com.alsavo.tvoepravo.views

/**
 * True only for the last index. For an empty list size - 1 is -1, so only position -1 matches.
 */
fun <E> List<E>._isLast(position: Int): Boolean = size - 1 == position
