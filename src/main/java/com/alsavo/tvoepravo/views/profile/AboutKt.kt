@file:JvmName("AboutKt")

package com.alsavo.tvoepravo.views.profile

import android.content.Intent
import android.net.Uri

import androidx.fragment.app.Fragment

/**
 * Does nothing when the fragment has no context or no installed activity can open the URL, so no
 * ActivityNotFoundException is thrown.
 */
fun Fragment._gotoUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    context?.packageManager?.let {
        if (intent.resolveActivity(it) != null) {
            startActivity(intent)
        }
    }
}
