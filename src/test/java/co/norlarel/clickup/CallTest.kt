package co.norlarel.clickup

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 10 and 11: incoming SyncUp calls from pushes and Dart's end of them, and the ongoing call notification. */
class CallTest : AppTest() {
    private fun invite(id: String, caller: String, vararg data: Pair<String, String> = arrayOf("room_id" to "r-$id")) = push(
        "id" to id, "syncup_id" to "s-$id", "action" to "create", "source_username" to caller, "workspaceId" to "5", *data)

    /** Runs the service as the system would for the intent the app started it with. */
    private fun runRingingService(intent: Intent) = Robolectric.buildService(CallRingingService::class.java, intent).create().startCommand(0, 1).get()

    private fun callNotification(): Notification? = shadowOf(notifications).getNotification(1002)

    private fun caller() = callNotification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun action(title: String) = (0 until NotificationCompat.getActionCount(callNotification()!!))
        .map { NotificationCompat.getAction(callNotification()!!, it)!! }.single { it.title.toString() == title }

    @Test
    fun invitationRingsAndShowsTheCaller() {
        invite("inv1", "Ann")
        val ringing = runRingingService(shadowOf(app).nextStartedService)
        assertEquals(1000, shadowOf(ringing).lastForegroundNotificationId)
        assertEquals("Ann", caller())

        invite("inv2", "Bob")
        assertEquals("Bob", caller())

        action("Answer").actionIntent!!.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("inv2", "r-inv2", "s-inv2"), listOf("id", "room_id", "syncup_id").map { opened.getStringExtra(it) })
    }

    @Test
    fun decliningTellsDartAndEndsTheCall() {
        val declines = FlutterEngine(app).also { FlutterHelper.engine = it }.dartExecutor.binaryMessenger.dartHandles("declineCall")
        invite("inv3", "Ann")
        shadowOf(app).clearStartedServices()
        action("Decline").actionIntent!!.send()
        runRingingService(shadowOf(app).nextStartedService)
        assertEquals(listOf(listOf("5", "inv3")), declines)
        assertNull(callNotification())
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun cancelledInvitationEndsTheCallWhileTheAppIsNotActive() {
        invite("inv4", "Ann")
        push("id" to "inv4", "state" to "cancelled")
        assertNull(callNotification())
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        shadowOf(app).clearStartedServices()
        invite("inv5", "Ann", "syncup_id" to "s5")
        assertNull(shadowOf(app).nextStartedService)
        assertNull(callNotification())
    }

    @Test
    fun dartEndsTheCallWhileTheAppIsActive() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        invite("inv6", "Ann")
        push("id" to "inv6", "state" to "cancelled")
        assertEquals("Ann", caller())

        val dart = MethodChannel(FlutterHelper.engine!!.dartExecutor.binaryMessenger, "clickup/call")
        dart.invokeMethod("endIncomingCall", "other")
        assertEquals("Ann", caller())
        assertNull(shadowOf(app).nextStoppedService)
        dart.invokeMethod("endIncomingCall", "inv6")
        assertNull(callNotification())
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun ongoingCallNotification() {
        CallNotificationService.showCallNotification(app, "Ann")
        assertEquals("Ann call in progress", shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(notifications).getNotification(1001).flags and Notification.FLAG_ONGOING_EVENT != 0)
        CallNotificationService.removeCallNotification(app)
        assertNull(shadowOf(notifications).getNotification(1001))
    }
}
