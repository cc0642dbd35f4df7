/*
 * Callback contract that passes one clicked item of type T.
 */
package com.alsavo.tvoepravo.views.home

interface OnItemClickListener<T> {

    fun onItemClick(item: T)
}
