@file:JvmName("MainActivityKt")

package com.alsavo.tvoepravo.views

import android.net.Uri
import com.alsavo.tvoepravo.data.models.Store
import java.io.File

fun File._toUri(): Uri {
    return Uri.fromFile(this)
}

fun Store._getSizeLabel(): String {
    // Integer division truncates: 1,536,000 bytes gives 1500 KB, which shows as "1 MB".
    val l = (fileSize / 1024)
    return if (l >= 1024) {
        val k = l / 1024
        "$k MB"
    } else {
        "$l KB"
    }
}
