/*
 * Hides the soft keyboard for the window holding view; nothing happens if the input method service
 * isn't available.
 */
package com.alsavo.tvoepravo.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun hideKeyboard(context: Context, view: View) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
}
