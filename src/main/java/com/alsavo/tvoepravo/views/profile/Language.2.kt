package com.alsavo.tvoepravo.views.profile

import android.view.View

/**
 * Reverse of _getLanguage. Null or any unknown code maps to 0, the "uk" row.
 */
fun String?._getPosition(): Int {
    return when (this) {
        "ru" -> 1
        "en" -> 2
        else -> 0
    }
}

fun Int._getLanguage() = when (this) {
    1 -> "ru"
    2 -> "en"
    else -> "uk"
}

fun <E : View> E._setVisible(visible: Boolean) {
    visibility = when (visible) {
        true -> View.VISIBLE
        false -> View.GONE
    }
}

fun <E : View> E._setInvisible() {
    visibility = View.INVISIBLE
}
