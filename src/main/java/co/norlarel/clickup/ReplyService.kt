/*
 * Handles a reply typed inline into a notification. It reads the reply text and the extras set by
 * buildReplyAction, and appends the reply as "Me" to the notification's MessagingStyle
 * conversation. It sends the reply through the API obtained from FlutterHelper, then reposts the
 * notification under the same ID.
 */
package co.norlarel.clickup

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

class ReplyService : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any missing piece ends the handler without doing anything, including the case where no
        // active notification with a MessagingStyle is found.
        if (context == null || intent == null) return
        val bundle = RemoteInput.getResultsFromIntent(intent) ?: return
        val reply = bundle.getString(ACTION_REPLY) ?: return
        val channelId = intent.getStringExtra(CHANNEL_ID) ?: return
        val notificationId = intent.getStringExtra(NOTIFICATION_ID) ?: return
        // Only an active notification whose integer ID equals the hash of this string is found and
        // updated.
        val id = notificationId.hashCode()
        val shortcutId = intent.getStringExtra(SHORTCUT_ID) ?: return
        val apiBundle = intent.getBundleExtra(BUNDLE) ?: return
        val info = apiBundle.info() ?: return

        ContextCompat.getSystemService(context, NotificationManager::class.java)?.let { manager ->
            val notification = manager.activeNotifications.find {
                it.id == id
            }?.notification ?: return
            val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification) ?: return

            // add new reply to the conversation
            val userIcon = BitmapUtils.bitmap(context, User("Me"))
                ?.let(IconCompat::createWithBitmap)

            val user = Person.Builder()
                .setName("Me")
                .setIcon(userIcon)
                .build()

            style.addMessage(NotificationCompat.MessagingStyle.Message(reply, System.currentTimeMillis(), user))

            // done is called on both paths, and the notification update below does not depend on
            // the reply's result.
            FlutterHelper.api(context) { api, done ->
                if (api != null) {
                    api.reply(
                        info.teamId.toLong(),
                        info.parentId,
                        info.task,
                        info.commentId?.toLong(),
                        reply
                    ) {
                        done()
                    }
                } else {
                    done()
                }
            }

            // update the notification with the new reply
            val next = noteBuilder(
                context,
                style,
                channelId,
                notificationId,
                shortcutId,
                apiBundle
            )
                .setSilent(true)
                .build()

            // setSilent keeps the repost from alerting again, and notify with the same id replaces
            // the shown notification.
            manager.notify(id, next)
        }
    }
}
