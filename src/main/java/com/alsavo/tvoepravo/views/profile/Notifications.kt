/*
 * Lists notification segments with on/off switches and, on Android O and later, offers to open the
 * system notification settings when notifications are blocked. onViewCreated reads each segment's
 * saved flag from prefHelper, wraps it in an OptionSegment and hands the list to
 * OptionNotifyAdapter. A switch toggle comes back through onItemClick, which saves the flag and
 * subscribes to or unsubscribes from the Firebase Messaging topic named by the segment id.
 */
package com.alsavo.tvoepravo.views.profile

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.OptionSegment
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.views.BaseFragment
import com.google.firebase.messaging.FirebaseMessaging

class Notifications : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_notifications, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefHelper = dataManager.prefHelper
        val optionsTransform = dataManager
            .getSegments()
            .map { segment -> OptionSegment(segment, isEnable = prefHelper.isSegmentNotifyEnable(segment)) }
        val adapter = OptionNotifyAdapter(::onItemClick)
        adapter.updateData(optionsTransform)
        requireView().findViewById<RecyclerView>(R.id.rvOptions).adapter = adapter
        val notificationManager = NotificationManagerCompat.from(requireContext())
        // isOff is true when notifications are blocked for the whole app or, on O and later, when
        // any channel has importance NONE.
        val isOff = !areNotificationsEnabled(notificationManager)
        // Below O the dialog is never shown. On O and later it appears only when isOff holds; for
        // example, a single channel set to NONE on API 26 is enough to show it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isOff) return
        // The button labelled yes is the negative button and opens this app's notification
        // settings in a new task. The cancel button only dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.notifications_disabled))
            .setNegativeButton(getString(R.string.yes)) { _, _ ->
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "Tvoe pravo")
                startActivity(intent)
            }.setPositiveButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Returns false as soon as the app-wide switch is off. On O and later it also returns false
     * when any channel is set to IMPORTANCE_NONE; an empty channel list counts as enabled.
     */
    private fun areNotificationsEnabled(notificationManager: NotificationManagerCompat): Boolean {
        if (!(notificationManager.areNotificationsEnabled())) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channels = notificationManager.notificationChannels
            channels.none { it.importance == NotificationManager.IMPORTANCE_NONE }
        } else {
            true
        }
    }

    private fun onItemClick(segment: Segment, isEnable: Boolean) {
        dataManager.prefHelper.updateSegmentNotifyOption(segment, isEnable)
        // The preference is written before the topic call and the call's result is not checked, so
        // the saved flag changes whether or not the subscription request succeeds.
        setEnabledNotifications(enabled = isEnable, key = segment.id)
    }

    private fun setEnabledNotifications(enabled: Boolean, key: String) {
        when (enabled) {
            true -> FirebaseMessaging.getInstance().subscribeToTopic(key)
            false -> FirebaseMessaging.getInstance().unsubscribeFromTopic(key)
        }
    }
}
