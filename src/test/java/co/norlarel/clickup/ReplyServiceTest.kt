package co.norlarel.clickup

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 12: the Reply action of a push notification, answered through ReplyService. */
class ReplyServiceTest : AppTest() {
    private val service by lazy { Robolectric.buildService(MessagingService::class.java).create().get() }

    private fun push(vararg extras: Pair<String, String>) = service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").apply {
        putExtra("sender", """{"id":"u1","name":"Sam"}""")
        extras.forEach { (k, v) -> putExtra(k, v) }
    })

    private fun shown() = notifications.activeNotifications.single { it.id != 0 }

    private fun answer(action: NotificationCompat.Action, text: String) {
        val results = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs!!, results, Bundle().apply { putString("reply", text) })
        action.actionIntent!!.send(app, 0, results)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun replyJoinsTheConversationAndReachesDart() {
        val replies = FlutterEngine(app).also { FlutterHelper.engine = it }.dartExecutor.binaryMessenger.dartHandles("reply")
        push("team_id" to "5", "task_id" to "t1", "comment_id" to "77", "gcm.notification.body" to "Sam: hi")
        val id = shown().id
        answer(NotificationCompat.getAction(shown().notification, 0)!!, "on it")
        answer(NotificationCompat.getAction(shown().notification, 0)!!, "done")
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown().notification)!!
        assertEquals(id, shown().id)
        assertEquals(listOf("hi", "on it", "done"), style.messages.map { it.text })
        assertEquals("Me", style.messages.last().person!!.name)
        assertEquals(listOf(listOf(5L, "t1", true, 77L, "on it"), listOf(5L, "t1", true, 77L, "done")), replies)

        // An answer for a notification that is gone changes nothing.
        val action = NotificationCompat.getAction(shown().notification, 0)!!
        notifications.cancel(id)
        answer(action, "late")
        assertNull(notifications.activeNotifications.firstOrNull { it.id == id })
        assertEquals(2, replies.size)
    }

    @Test
    fun pushWithoutTeamOffersNoReply() {
        push("task_id" to "t2", "gcm.notification.body" to "hi")
        assertEquals(0, NotificationCompat.getActionCount(shown().notification))
    }
}
