@file:JvmName("HotlineKt")

package com.alsavo.tvoepravo.views.hotline

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Contact

fun Context._getHtml(@StringRes id: Int): Spanned = _getHtml(getString(id))

/**
 * From Android N on, compact mode is passed. Older versions only offer the one-argument fromHtml.
 */
fun Context._getHtml(string: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(string, Html.FROM_HTML_MODE_COMPACT)
    else
        Html.fromHtml(string)

/**
 * Unknown types fall back to the email icon, matching how Hotline handles them on tap.
 */
@DrawableRes
internal fun Contact._getIcon() = when (type) {
    "email" -> R.drawable.ic_email
    "phone" -> R.drawable.ic_phone
    else -> R.drawable.ic_email
}
