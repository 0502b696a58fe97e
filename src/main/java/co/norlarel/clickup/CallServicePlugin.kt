package co.norlarel.clickup

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Rings and shows an incoming SyncUp call while the app is not in use, and ends it. While the app
 * is active, Dart ends it on the "clickup/call" channel.
 */
object CallServicePlugin : FlutterPlugin {

    private const val INCOMING_CALL_ID = 1002

    /** Kept from the engine, and from startForegroundRingingService, which every incoming call starts with. */
    private var appContext: Context? = null
    private var invitation: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        MethodChannel(binding.binaryMessenger, "clickup/call").setMethodCallHandler { call, result ->
            when (call.method) {
                "endIncomingCall" -> {
                    endIncomingCall(call.arguments as String)
                    result.success(null)
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    fun startForegroundRingingService(context: Context) {
        appContext = context.applicationContext
        ContextCompat.startForegroundService(context, Intent(context, CallRingingService::class.java))
    }

    /**
     * A newer call replaces the one shown. Answering opens MainActivity with the call's ids under
     * the push's keys; declining goes to CallRingingService.
     */
    fun triggerIncomingCall(
        invitationId: String, roomId: String, syncUpID: String, username: String?, workspaceId: String?, avatar: String?
    ) {
        val context = appContext ?: return
        val ids = Intent()
            .putExtra("id", invitationId)
            .putExtra("room_id", roomId)
            .putExtra("syncup_id", syncUpID)
            .putExtra("workspaceId", workspaceId)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val answer = PendingIntent.getActivity(
            context, 0, Intent(ids).setClass(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags
        )
        val decline = PendingIntent.getService(
            context, 0, Intent(ids).setClass(context, CallRingingService::class.java).setAction(CallRingingService.ACTION_DECLINE), flags
        )
        val icon = FlutterHelper.fetchBitmap(context, workspaceId?.toLongOrNull(), avatar)?.let(IconCompat::createWithBitmap)
        val caller = Person.Builder().setName(username ?: "Incoming call").setIcon(icon).build()
        val notification = NotificationCompat.Builder(context, CallNotificationService.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setFullScreenIntent(answer, true)
            .setOngoing(true)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        CallNotificationService.createNotificationChannel(manager)
        invitation = invitationId
        manager.notify(INCOMING_CALL_ID, notification)
    }

    /** Ends the call shown for this invitation: its notification goes and the ringing stops. */
    fun endIncomingCall(invitationId: String) {
        val context = appContext ?: return
        if (invitationId != invitation) return
        invitation = null
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(INCOMING_CALL_ID)
        context.stopService(Intent(context, CallRingingService::class.java))
    }
}
