/*
 * Sets up process-wide services when the Android application starts, and exposes them and
 * analytics helpers through a companion object. Android calls attachBaseContext before onCreate,
 * so the data objects and context exist before the logging, time-zone, messaging and analytics
 * setup runs. The companion's lateinit fields are shared global state: reading one before the step
 * that assigns it throws UninitializedPropertyAccessException. Each public select-content helper
 * sends two analytics events for one item: a custom per-kind event, then the standard
 * SELECT_CONTENT event with the same id, title and kind.
 */
package com.alsavo.tvoepravo

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import com.alsavo.tvoepravo.data.DataManager
import com.alsavo.tvoepravo.data.DataModule
import com.alsavo.tvoepravo.data.SyncManager
import com.alsavo.tvoepravo.data.local.LocaleHelper
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Segment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import net.danlew.android.joda.JodaTimeAndroid
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // Initialises Joda-Time's Android time-zone data; date code using Joda must run after
        // this.
        JodaTimeAndroid.init(this)

        // A builder with nothing enabled gives a VM policy that detects nothing, replacing any VM
        // policy set earlier in the process.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        FirebaseMessaging.getInstance().subscribeToTopic("updates-topic")
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The companion log helpers all use this instance, so none of them may run before onCreate
        // has reached here.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
    }

    /**
     * Runs before onCreate; the superclass receives the result of LocaleHelper.onAttach, while the
     * stored context is base as passed in.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
        context = base
        // Order matters: syncManager is built from the dataManager created just before it.
        dataManager = DataModule.provideDataManager(context)
        syncManager = DataModule.provideSyncManager(dataManager)
    }

    /**
     * Relaunches the app's launch activity from the application context.
     */
    fun restart() {
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // CLEAR_TOP removes activities above an existing instance of the target.
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        /**
         * Assigned in attachBaseContext, together with context and syncManager.
         */
        lateinit var dataManager: DataManager
        lateinit var context: Context
        /**
         * Assigned in onCreate, later than the other three fields.
         */
        lateinit var firebaseAnalytics: FirebaseAnalytics
        lateinit var syncManager: SyncManager


        /**
         * A null item logs nothing; otherwise the custom select_segment event goes first, then
         * SELECT_CONTENT, both with content type and type set to segment.
         */
        fun logSegmentSelectContent(item: Segment?) {
            if (item != null) {
                logSegment(item)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "segment")
                params.putString("type", "segment")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        }

        /**
         * Level-1 and level-2 categories share the Category type and differ only in the kind
         * string and the custom event name.
         */
        fun logLevel1SelectContent(item: Category?) {
            if (item != null) {
                logLevel1(item)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "level1")
                params.putString("type", "level1")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        }

        fun logLevel2SelectContent(item: Category?) {
            if (item != null) {
                logLevel2(item)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "level2")
                params.putString("type", "level2")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        }

        /**
         * For a Page with id p1, sends select_page and then SELECT_CONTENT, each with ITEM_ID p1
         * and kind page.
         */
        fun logPageSelectContent(item: Page?) {
            if (item != null) {
                logAppPage(item)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "page")
                params.putString("type", "page")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
            }
        }

        /**
         * Only called after a null check, so the parameter is non-null; the kind is written both
         * as the standard CONTENT_TYPE and as a custom type parameter.
         */
        private fun logSegment(item: Segment) {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "segment")
            params.putString("type", "segment")
            firebaseAnalytics.logEvent("select_segment", params)
        }

        private fun logLevel1(item: Category) {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "level1")
            params.putString("type", "level1")
            firebaseAnalytics.logEvent("select_level1", params)
        }

        private fun logLevel2(item: Category) {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "level2")
            params.putString("type", "level2")
            firebaseAnalytics.logEvent("select_level2", params)
        }

        private fun logAppPage(item: Page) {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.title)
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "page")
            params.putString("type", "page")
            firebaseAnalytics.logEvent("select_page", params)
        }

        /**
         * These four events carry no parameters, so they record only that the action happened.
         */
        fun logAppRedirect() {
            firebaseAnalytics.logEvent("app_redirect", null)
        }


        fun logAppFileDownload() {
            firebaseAnalytics.logEvent("app_file_download", null)
        }

        fun logAppCall() {
            firebaseAnalytics.logEvent("app_call", null)
        }

        fun logAppShare() {
            firebaseAnalytics.logEvent("app_share", null)
        }
    }
}
