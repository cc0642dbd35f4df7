@file:JvmName("PageDetailKt")

package com.alsavo.tvoepravo.views.home

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun Activity._gotoUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    packageManager?.let {
        // Starts nothing when no app can open the URL.
        if (intent.resolveActivity(it) != null)
            startActivity(intent)
    }
}

/**
 * Returns the text after the first "=", e.g. "id=42" gives "42"; null for null input or no "=".
 */
fun String?._getPageId(): String? = this?.split("=")?.getOrNull(1)

fun String?._getCategoryId(): String? = this?.split("=")?.getOrNull(1)
