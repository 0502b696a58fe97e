/*
 * Builds conversation notifications that carry an open action and, when routing data is present, a
 * Reply action. It also derives the API routing data that the action and ReplyService read from
 * the push bundle. The constants name the extras shared between buildReplyAction and
 * ReplyService.onReceive.
 */
@file:JvmName("ReplyServiceKt")

package co.norlarel.clickup

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import kotlin.random.Random

private const val TAG = "ReplyService"
/**
 * Key of the RemoteInput result that ReplyService reads the reply text from.
 */
internal const val ACTION_REPLY = "reply"
internal const val CHANNEL_ID = "channelId"
internal const val NOTIFICATION_ID = "notificationId"
internal const val SHORTCUT_ID = "shortcutId"
internal const val BUNDLE = "bundle"

/**
 * Returns null without team_id, or when there is neither a task_id nor a parent. view_id replaces
 * parent_id, and parent_comment_id replaces comment_id; otherwise a view_type of "30" or "31"
 * drops the comment ID. task_id takes priority: team_id 1, task_id t and comment_id 5 give
 * parentId t, task true and commentId 5.
 */
internal fun Bundle.info(): InfoResult? {
    val teamId = getString("team_id") ?: return null
    var parentId = getString("parent_id")
    getString("view_id")?.let {
        parentId = it
    }
    val taskId = getString("task_id")
    var commentId = getString("comment_id")
    val parentCommentId = getString("parent_comment_id")
    val viewType = getString("view_type")
    val viewTypeDM = viewType == "30"
    val viewTypeChat = viewType == "31"
    if (parentCommentId != null) {
        commentId = parentCommentId
    } else if (viewTypeDM || viewTypeChat) {
        commentId = null
    }
    if (taskId != null) {
        return InfoResult(
            teamId = teamId,
            parentId = taskId,
            task = true,
            commentId = commentId
        )
    } else if (parentId != null) {
        return InfoResult(
            teamId = teamId,
            parentId = parentId!!,
            task = false,
            commentId = commentId
        )
    }
    return null
}

/**
 * The same bundle serves as the extras, the open intent's extras and the reply payload, so
 * ReplyService can rebuild this notification from it.
 */
fun noteBuilder(context: Context, style: NotificationCompat.MessagingStyle, channelId: String, notificationId: String, shortcutId: String, bundle: Bundle): NotificationCompat.Builder {
    val builder = NotificationCompat.Builder(
        context,
        channelId
    ).setSmallIcon(
        R.drawable.ic_push_notification
    ).setColor(defaultColor).setShortcutId(shortcutId).setStyle(style).setContentIntent(context.openIntent(bundle)).setExtras(bundle).setAutoCancel(true).setGroup("all")
        .addAction(context.replyAction(channelId, notificationId, shortcutId, bundle))
    return builder
}

private fun Context.buildReplyAction(channelId: String, notificationId: String, shortcutId: String, bundle: Bundle): NotificationCompat.Action {
    // An empty choices array leaves only free-text input.
    val remoteInput = RemoteInput.Builder(ACTION_REPLY)
        .setLabel("Type your message...")
        .setChoices(arrayOf<CharSequence>())
        .build()

    val intent = Intent(this, ReplyService::class.java)
        .putExtra(CHANNEL_ID, channelId)
        .putExtra(NOTIFICATION_ID, notificationId)
        .putExtra(SHORTCUT_ID, shortcutId)
        .putExtra(BUNDLE, bundle)
    // A random request code keeps each PendingIntent separate; otherwise FLAG_UPDATE_CURRENT would
    // overwrite the extras of an equal pending intent made for another notification.
    val pendingIntent = PendingIntent.getBroadcast(
        this,
        Random.nextInt(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )

    // to make sure that the system inserts the reply, use FLAG_MUTABLE
    return NotificationCompat.Action.Builder(0, "Reply", pendingIntent).addRemoteInput(remoteInput).build()
}

private fun Context.replyAction(channelId: String, notificationId: String, shortcutId: String, bundle: Bundle): NotificationCompat.Action? {
    // Yields null when the bundle has no info(), which matches ReplyService ignoring replies whose
    // bundle has no info().
    return bundle.info()?.let {
        buildReplyAction(channelId, notificationId, shortcutId, bundle)
    }
}

private fun Context.openIntent(bundle: Bundle): PendingIntent? {
    val openIntent = Intent(
        this,
        MainActivity::class.java
    )

    openIntent.putExtras(bundle)

    openIntent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    )

    // CLEAR_TOP brings an existing MainActivity to the top instead of stacking a new one. The
    // random request code keeps each notification's extras apart, as in the reply action.
    return PendingIntent.getActivity(this, Random.nextInt(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
}
