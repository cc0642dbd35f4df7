/*
 * Receives Firebase Cloud Messaging pushes, hands each data payload to the one listener set
 * through the companion object, and posts a notification whose tap reopens the app at
 * SplashActivity with the same fields. The listener is process-wide state: whoever set it last
 * receives every push until null is set.
 */
package com.alsavo.tvoepravo.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Push
import com.alsavo.tvoepravo.views.splash.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

private const val CHANNEL_ID = "Tvoe pravo"

class MyFirebaseMessagingService : FirebaseMessagingService() {

    interface FCMTicketMessage {
        fun onFCMTicketMassage(push: Push)
    }

    companion object {
        /**
         * Held strongly, so a screen that registers itself must pass null when it goes away.
         */
        private var listener: FCMTicketMessage? = null

        fun setOnTicketHasNewMassageListener(listener: FCMTicketMessage?) {
            this.listener = listener
        }
    }

    /**
     * A data message goes to the open ticket screen, if any, and is shown as a notification whose
     * tap starts SplashActivity with the push extras.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A message with no data fields is dropped here, with no listener call and no
        // notification.
        if (data.isEmpty()) return
        // A missing model_type or id becomes an empty string, while segment_id stays null.
        val push = Push(data["model_type"].orEmpty(), data["id"].orEmpty(), data["segment_id"])
        listener?.onFCMTicketMassage(push)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Channels exist only from API 26. Creating one that already exists is allowed, so
            // this runs on every push.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(this, SplashActivity::class.java)
            .putExtra("model_type", push.modelType)
            .putExtra("id", push.id)
            .putExtra("segment_id", push.segmentId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The current time, truncated to Int, serves as both request code and notification id.
        // Pushes arriving at different moments therefore get separate PendingIntents and
        // notifications instead of replacing one another under FLAG_UPDATE_CURRENT.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.logos_main)
            .setContentTitle(message.notification?.title ?: getString(R.string.app_name))
            .setContentText(message.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(requestCode, notification)
    }
}
