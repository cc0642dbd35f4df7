/*
 * Callback contract; implementers receive a Store through onLoad.
 */
package com.alsavo.tvoepravo.views

import com.alsavo.tvoepravo.data.models.Store

interface OnLoadListener {
    fun onLoad(file: Store)
}
