/*
 * Builds the app's call notifications on one shared channel. While a call is active it posts an
 * ongoing, silent notification with a running timer, and it also builds a low-priority
 * notification for a foreground service, which it returns rather than posts. Tapping either one
 * opens the app through its launcher intent. The call notification uses a fixed id, so showing it
 * again replaces it and a single cancel removes it.
 */
package co.norlarel.clickup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

object CallNotificationService {

    internal const val CHANNEL_ID = "clickup_calls"

    private const val NOTIFICATION_ID = 1001
    internal const val FOREGROUND_SERVICE_ID = 1000

    fun showCallNotification(context: Context, displayName: String) {
        val appContext = context.applicationContext
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel must exist before notify on Android 8 and later; creating it again with the
        // same id leaves the existing channel's importance unchanged.
        createNotificationChannel(notificationManager)

        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)

        // The request code and intent match those in showForegroundServiceNotification, so both
        // get an equal PendingIntent; FLAG_IMMUTABLE stops other apps from filling in the intent.
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // The chronometer counts from setWhen, so posting again restarts the shown duration;
        // ongoing with auto-cancel off keeps it visible until removeCallNotification.
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle("$displayName call in progress")
            .setContentText("Tap to return to call")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)             // Not swipe-dismissable
            .setUsesChronometer(true)     // Show call duration
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setSubText("Ongoing Call")
            .setDefaults(0)               // No sound or vibration
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun removeCallNotification(context: Context) {
        val appContext = context.applicationContext
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Only builds and returns the notification; nothing here posts it, so the caller decides how
     * it is shown.
     */
    fun showForegroundServiceNotification(context: Context): Notification {
        val appContext = context.applicationContext
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        createNotificationChannel(notificationManager)

        // Create intent to bring the app to foreground when notification is tapped
        val intent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        val pendingIntent = PendingIntent.getActivity(
            appContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle("")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * IMPORTANCE_HIGH lets call notifications appear as heads-up while sound, lights and vibration
     * stay off. On Android 8 and later, this channel importance, not PRIORITY_LOW, decides how the
     * service notification is shown.
     */
    internal fun createNotificationChannel(notificationManager: NotificationManager) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ClickUp Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setSound(null, null)
            enableLights(false)
            enableVibration(false)
        }

        notificationManager.createNotificationChannel(channel)
    }

}
