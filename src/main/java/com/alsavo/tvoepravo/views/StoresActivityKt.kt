@file:JvmName("StoresActivityKt")

package com.alsavo.tvoepravo.views

import android.app.DownloadManager
import android.net.Uri
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Store

/**
 * The icon reflects whether the local file exists, not whether a download is in progress.
 */
fun Store._getDownloadIcon(): Int = if (isExist()) R.drawable.ic_watched else R.drawable.ic_download

/**
 * Returns null when url is null. The destination is the store's own file, so gotoOpenFile later
 * opens the same path.
 */
fun Store._getRequest(): DownloadManager.Request? {
    return url?.let {
        DownloadManager.Request(Uri.parse(it)).apply {
            setTitle(name)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            setShowRunningNotification(true)
            setVisibleInDownloadsUi(true)
            setDestinationUri(getFile()._toUri())
        }
    }
}
