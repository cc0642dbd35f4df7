package com.alsavo.tvoepravo.views.home

/**
 * Callback for going to an item of type T at a given Level.
 */
interface onGotoListener<T> {
    fun onGoto(category: T, level: Level)
}
