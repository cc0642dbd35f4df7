/*
 * Covers StoresActivity, the file list opened for page 7 after a sync. The first test walks the
 * permission path. A tap asks for both storage permissions. A denial is expected to show a toast
 * and a dialog and to enqueue nothing. Once the permissions are granted, a tap hands
 * DownloadManager one request for the file's server URL. The second test writes the file into
 * Config.PATH_DIRECTORY first, so a tap is expected to open it through a chooser instead of
 * downloading it.
 */
package com.alsavo.tvoepravo.content

import com.alsavo.tvoepravo.*
import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.StoresActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class FilesTest : AppTest() {
    private fun stores(): StoresActivity {
        sync()
        return Robolectric.buildActivity(StoresActivity::class.java, StoresActivity.getIntent(app, App.dataManager.getPage("7"))).setup().get()
    }

    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Test
    fun listsPageFilesAndATapEnqueuesTheDownloadOnceStorageIsGranted() {
        val stores = stores()
        val rv = stores.window.decorView.list(R.id.rvFiles)
        assertEquals(listOf("Зразок заяви про повернення товару"), rv.texts(R.id.tvTitle))
        assertEquals(listOf("txt"), rv.texts(R.id.tvFileExtension))
        assertEquals(listOf("0 KB"), rv.texts(R.id.tvSize))
        rv.click(0)
        val asked = shadowOf(stores).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Robolectric records the permission request without answering it, so the result callback
        // is called directly with both permissions denied.
        stores.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(app.getString(R.string.toast_fail_loading_file), toast())
        assertNotNull(ShadowDialog.getLatestDialog())
        assertEquals(0, downloads.requestCount)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        rv.click(0)
        idle()
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The download URI is expected to be the server base URL followed by storage/ and the file
        // name.
        assertEquals(server.url + "storage/zrazok-zayavy.txt", request.uri.toString())
    }

    @Test
    fun aTapOnADownloadedFileOpensIt() {
        val stores = stores()
        // mkdirs ensures the directory exists before the write. The finally block deletes the file
        // so that the download test still finds it absent.
        Config.PATH_DIRECTORY.mkdirs()
        val file = File(Config.PATH_DIRECTORY, "zrazok-zayavy.txt").apply { writeText("x") }
        try {
            stores.window.decorView.list(R.id.rvFiles).click(0)
            val chooser = shadowOf(stores).nextStartedActivity
            val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(Uri.fromFile(file), open.data)
            assertEquals("text/plain", open.type)
        } finally {
            file.delete()
        }
    }
}
