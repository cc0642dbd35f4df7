/*
 * Shows the files that belong to one Page in a list and downloads a missing file through the
 * system DownloadManager when the adapter asks for it. onCreate reads the Page from the launch
 * intent, fills StoresAdapter from dataManager and subscribes to syncManager's store-loading
 * stream so that the list redraws on each emission. The adapter calls back through onLoad, which
 * first requests storage permissions, creates the target directory and then enqueues a request
 * built by _getRequest. Subscriptions are handed to add. Build the launch intent with getIntent so
 * that the page extra is present.
 */
package com.alsavo.tvoepravo.views

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Store
import com.tedpark.tedpermission.rx2.TedRx2Permission
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class StoresActivity : BaseActivity(), OnLoadListener {

    /**
     * Lazy, so the intent is read only on first access; a launch without EXTRA_PAGE makes the cast
     * throw at that point.
     */
    private val page: Page by lazy { intent.getSerializableExtra(EXTRA_PAGE) as Page }
    private val fileAdapter: StoresAdapter by lazy { StoresAdapter(arrayListOf(), this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stores)
        initListeners()
        val rvFiles = findViewById<RecyclerView>(R.id.rvFiles)
        rvFiles.setHasFixedSize(true)
        rvFiles.adapter = fileAdapter
        showFiles(page)
        subscribeLoading()
    }

    /**
     * Each emission only redraws the rows already in the adapter, for example so the download icon
     * updates; it does not reload the list from dataManager.
     */
    private fun subscribeLoading() {
        syncManager
                .storeLoadingObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fileAdapter.notifyDataSetChanged() }, { e -> onError(e) })
                .let { add(it) }
    }

    private fun showFiles(page: Page) {
        fileAdapter.replaceItems(dataManager.getFilesByPageId(page.id))
    }

    /**
     * Enqueues only when permissions are granted and the file is not yet on disk; a store whose
     * url is null yields no request, so nothing is enqueued and no download is logged.
     */
    override fun onLoad(store: Store) {
        checkStoragePermissions {
            if (!store.isExist()) {
                val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                store._getRequest()?.let {
                    manager.enqueue(it)
                    App.logAppFileDownload()
                }
            }
        }
    }

    /**
     * unit runs only when the permission result is granted; on denial or error nothing runs.
     */
    fun checkStoragePermissions(unit: () -> Unit) {
        TedRx2Permission.with(this)
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setDeniedCloseButtonText(R.string.btn_close)
                .setGotoSettingButtonText(R.string.btn_settings)
                .setDeniedMessage(R.string.message_permission_storage)
                .request()
                .subscribe({ result ->
                    if (result.isGranted) {
                        // mkdir creates only the last path element, so this relies on the parent
                        // directory already existing.
                        if (!Config.PATH_DIRECTORY.exists()) Config.PATH_DIRECTORY.mkdir()
                        unit()
                    }
                }, { e -> onError(e) })
                .let { add(it) }
    }

    companion object {
        private const val EXTRA_PAGE = "EXTRA_PAGE"

        fun getIntent(context: Context, page: Page): Intent {
            val intent = Intent(context, StoresActivity::class.java)
            intent.putExtra(EXTRA_PAGE, page)
            return intent
        }
    }
}

/**
 * The card's icon tells whether the store's local file already exists.
 */
fun Store._getDownloadIcon(): Int = if (isExist()) R.drawable.ic_watched else R.drawable.ic_download

/**
 * Returns null when url is null; the destination is the store's own local file, so isExist and
 * getFile find the download at the same path.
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
