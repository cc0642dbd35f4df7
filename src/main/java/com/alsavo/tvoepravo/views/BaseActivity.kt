/*
 * Base activity holding shared helpers for screens: navigation to the main activity, share and
 * dial intents, a single progress HUD, and delayed Rx actions. Subscriptions go into one
 * CompositeDisposable that is cleared in both onStop and onDestroy, so pending delayed work is
 * dropped when the screen stops. Error handlers hide the HUD before anything else. The base
 * context is wrapped by LocaleHelper on attach.
 */
package com.alsavo.tvoepravo.views

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.text.Spanned
import android.util.DisplayMetrics
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.Messenger
import com.alsavo.tvoepravo.data.local.LocaleHelper
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.utils.ConnectivityUtil
import com.google.firebase.messaging.FirebaseMessaging
import com.kaopiz.kprogresshud.KProgressHUD

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

open class BaseActivity : AppCompatActivity() {

    private var hud: KProgressHUD? = null
    /**
     * Taken from App when the activity object is constructed.
     */
    val dataManager = App.dataManager
    val syncManager = App.syncManager
    private val compositeDisposable = CompositeDisposable()

    fun subscribeToTopic(topic: String?) {
        topic?.let { t -> FirebaseMessaging.getInstance().subscribeToTopic(t) }
    }

    /**
     * The Page is passed under the "page" extra; gotoSectionsActivity starts the same activity
     * without it.
     */
    fun gotoMainActivity(page: Page) {
        startActivity(MainActivity.getIntent(this).apply {
            putExtra("page", page)
        })
    }

    open fun gotoSectionsActivity() {
        startActivity(MainActivity.getIntent(this))
    }

    open fun initListeners() {
        findViewById<ImageView>(R.id.ivBack)?.setOnClickListener { onBackPressed() }
    }

    fun clearDisposables() {
        compositeDisposable.clear()
    }

    fun add(disposable: Disposable) = compositeDisposable.add(disposable)

    override fun onStop() {
        super.onStop()
        clearDisposables()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearDisposables()
    }

    /**
     * When offline, it schedules the action again after the 10-second delay, shows a toast and
     * returns true so the caller can stop; otherwise it returns false and does nothing.
     */
    open fun catchDisconnected(unit: () -> Unit): Boolean {
        if (ConnectivityUtil.isDisconnected(baseContext)) {
            withDelay(unit)
            toast(getString(R.string.toast_check_connection))
            return true
        }
        return false
    }

    /**
     * The result is delivered on the main thread, and because the subscription is added to the
     * composite, onStop cancels an action that has not fired yet.
     */
    fun withDelay(unit: () -> Unit) {
        add(Single.just(1).delay(10000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unit() }) { onError(it) })
    }

    fun withDelay(time: Long, unit: () -> Unit) {
        add(Single.just(1).delay(time, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unit() }) { onError(it) })
    }

    open fun onError(throwable: Throwable) {
        hideLoading()
    }

    @Throws(IOException::class)
    open fun onError(responseBody: ResponseBody?, throwable: Throwable?) {
        hideLoading()
        if (responseBody != null) {
            throwable?.let { onError(it) }
            // A ResponseBody can be read by string() only once.
            val response = responseBody.string()
            if (Messenger.tryCatchMessage(response) || Messenger.tryCatchDescriber(response) || Messenger.tryCatchThrowableMessage(throwable)) return
        }
    }

    fun gotoShare(spanned: Spanned) {
        App.logAppShare()
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        shareIntent.putExtra(Intent.EXTRA_TEXT, spanned.toString())
        startActivity(Intent.createChooser(shareIntent, getString(R.string.t_share)))
    }

    fun gotoDial(phone: String) {
        App.logAppCall()
        // Returns silently if there is no package manager; with no dialer that can handle the tel:
        // URI, it shows a toast instead.
        val packageManager: PackageManager = packageManager ?: return
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
        else toast(getString(R.string.toast_call_dial_not_found))
    }

    fun showLoading() {
        // Keeps only one HUD; a second call while one is shown does nothing.
        if (hud != null) return
        hud = KProgressHUD
                .create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel(getString(R.string.message_load))
        hud?.show()
    }

    fun hideLoading() {
        hud?.dismiss()
        // Clearing the reference lets the next showLoading create a new HUD.
        hud = null
    }

    override fun attachBaseContext(base: Context?) {
        // Throws if the base context is null; the context passed on is the one returned by
        // LocaleHelper.onAttach with "uk".
        super.attachBaseContext(LocaleHelper.onAttach(base!!, "uk"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleHelper.onAttach(baseContext)
    }
}

// Forces a font scale of 1 regardless of the system text size setting
private fun AppCompatActivity.fixTextSize() {
    val configuration = resources.configuration
    configuration.fontScale = 1f
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)
    // With fontScale forced to 1, scaledDensity equals density, e.g. density 2.0 gives
    // scaledDensity 2.0.
    metrics.scaledDensity = configuration.fontScale * metrics.density
    configuration.densityDpi = resources.displayMetrics.xdpi.toInt()
    baseContext.resources.updateConfiguration(configuration, metrics)
}
