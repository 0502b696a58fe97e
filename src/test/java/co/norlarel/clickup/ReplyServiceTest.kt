/*
 * Drives a push notification's Reply action end to end. A push from Sam is shown, and each typed
 * answer is sent through the action's PendingIntent as RemoteInput results. The test then checks
 * that the same notification is reposted with the answer added as a message from "Me", and that
 * Dart's reply channel gets the reply target and the text. It also pins down how info() picks a
 * reply target from push data, and that a push without team_id carries no action.
 */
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
import org.robolectric.Shadows.shadowOf

/** Job 12: the Reply action of a push notification, answered through ReplyService. */
class ReplyServiceTest : AppTest() {
    private fun pushFromSam(vararg data: Pair<String, String>) = push("sender" to """{"id":"u1","name":"Sam"}""", *data)

    /**
     * Any notification with id 0 is skipped, and single fails unless exactly one other
     * notification is active.
     */
    private fun shown() = notifications.activeNotifications.single { it.id != 0 }

    private fun answer(action: NotificationCompat.Action, text: String) {
        val results = Intent()
        // addResultsToIntent copies only the values whose key matches a RemoteInput's result key,
        // so the action's input must use "reply" for the text to arrive.
        RemoteInput.addResultsToIntent(action.remoteInputs!!, results, Bundle().apply { putString("reply", text) })
        action.actionIntent!!.send(app, 0, results)
        // Runs whatever the send posted to the main looper before the test reads the notification
        // again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun replyJoinsTheConversationAndReachesDart() {
        val replies = FlutterEngine(app).also { FlutterHelper.engine = it }.dartExecutor.binaryMessenger.dartHandles("reply")
        pushFromSam("team_id" to "5", "task_id" to "t1", "comment_id" to "77", "gcm.notification.body" to "Sam: hi")
        val id = shown().id
        // Each answer reads the action afresh from the notification as it is currently posted.
        answer(NotificationCompat.getAction(shown().notification, 0)!!, "on it")
        answer(NotificationCompat.getAction(shown().notification, 0)!!, "done")
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown().notification)!!
        assertEquals(id, shown().id)
        assertEquals(listOf("hi", "on it", "done"), style.messages.map { it.text })
        assertEquals("Me", style.messages.last().person!!.name)
        // Each reply holds the team and comment as numbers parsed from "5" and "77", the task id
        // as text, and true for a task target, followed by the typed text.
        assertEquals(listOf(listOf(5L, "t1", true, 77L, "on it"), listOf(5L, "t1", true, 77L, "done")), replies)

        // An answer for a notification that is gone changes nothing.
        val action = NotificationCompat.getAction(shown().notification, 0)!!
        // With the notification removed first, the late answer finds nothing to update; replies
        // stays at two, so Dart is not called either.
        notifications.cancel(id)
        answer(action, "late")
        assertNull(notifications.activeNotifications.firstOrNull { it.id == id })
        assertEquals(2, replies.size)
    }

    @Test
    fun replyTargetPrefersTaskThenViewThenParent() {
        fun info(vararg data: Pair<String, String>) = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }.info()
        // task_id wins over view_id and parent_id, and parent_comment_id, when present, is taken
        // as the comment instead of comment_id.
        assertEquals(InfoResult("5", "t1", true, "c2"),
            info("team_id" to "5", "task_id" to "t1", "view_id" to "v1", "comment_id" to "c1", "parent_comment_id" to "c2"))
        // Without a task, view_id wins; with view_type 30 the comment is null even though
        // comment_id is set.
        assertEquals(InfoResult("5", "v1", false, null), info("team_id" to "5", "view_id" to "v1", "parent_id" to "p1", "comment_id" to "c1", "view_type" to "30"))
        // With only parent_id, the target is the parent, the flag is false and comment_id is kept.
        assertEquals(InfoResult("5", "p1", false, "c1"), info("team_id" to "5", "parent_id" to "p1", "comment_id" to "c1"))
        // A team and a comment alone give no target, so no reply is possible.
        assertNull(info("team_id" to "5", "comment_id" to "c1"))
    }

    @Test
    fun pushWithoutTeamOffersNoReply() {
        pushFromSam("task_id" to "t2", "gcm.notification.body" to "hi")
        assertEquals(0, NotificationCompat.getActionCount(shown().notification))
    }
}
