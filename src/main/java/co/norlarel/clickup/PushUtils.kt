/*
 * Clears posted push notifications chosen by comment ID, by parent and timestamp, or by comment
 * thread. It also drops incoming messages whose message ID or UUID was seen recently. clear and
 * clearPush each build a selection rule. clearCompare turns a per-notification test into such a
 * rule, and clearProcess gathers the active notifications, applies the rule, cancels the chosen
 * IDs and stores how many messages were removed. That stored count is read back by getClearedCount
 * and reset by clearCount. The two duplicate checks keep small in-memory queues that last as long
 * as the process.
 */
package co.norlarel.clickup

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import java.util.Queue

internal object PushUtils {

    private const val CLEARED_COUNT_KEY = "cleared_count"
    private const val PREFS_NAME = "PushUtilsPrefs"
    /**
     * Filled on the first getPrefs call; later calls reuse it whatever context they pass.
     */
    private var prefs: SharedPreferences? = null
    private val tag = "PushUtils"

    // Track recently received message IDs to detect duplicates
    private const val RECENTLY_RECEIVED_MESSAGE_IDS_MAX_SIZE = 10
    /**
     * FIFO of the last 10 google.message_id values; alreadyReceived evicts the oldest entry when
     * it is full.
     */
    private val recentlyReceivedMessageIds: Queue<String> = ArrayDeque(RECENTLY_RECEIVED_MESSAGE_IDS_MAX_SIZE)

    private const val RECENTLY_RECEIVED_MESSAGE_UUIDS_MAX_SIZE = 100
    /**
     * Same scheme as the queue above, but for up to 100 values of the uuid extra, used by
     * alreadyReceivedCU.
     */
    private val recentlyReceivedMessageUUIds: Queue<String> = ArrayDeque(RECENTLY_RECEIVED_MESSAGE_UUIDS_MAX_SIZE)

    private fun getPrefs(context: Context): SharedPreferences {
        return prefs ?: run {
            val newPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs = newPrefs
            newPrefs
        }
    }

    /**
     * Returns 0 until clearProcess has stored a count, and again after clearCount.
     */
    fun getClearedCount(context: Context): Int = getPrefs(context).getInt(CLEARED_COUNT_KEY, 0)

    fun clearCount(context: Context) {
        // commit writes synchronously, so a getClearedCount call right after sees 0.
        getPrefs(context).edit().putInt(CLEARED_COUNT_KEY, 0).commit()
    }

    // clear pushes matching an ID, parent ID or timestamp
    fun clear(context: Context, parentID: String?, parentType: String?, timestamp: Long?, commentID: String?) {
        rLog(
            "🟢 [PUSH] clear",
            parentID?.let { "parentID: $it" },
            parentType?.let { "parentType: $it" },
            timestamp?.let { "before: $it" },
            commentID?.let { "commentID: $it" }
        )
        // A comment ID match is checked first. Otherwise both parentID and parentType must be
        // given and equal the push's parent_id and parent_type. With no timestamp, every push of
        // that parent matches. With one, only pushes whose history_item_date parses as a number no
        // later than it match: timestamp 1000 matches "900" and "1000" but not "1200" or a missing
        // date.
        clearCompare(context) { push ->
            // match comment ID
            if (commentID != null && push.getString("comment_id") == commentID) {
                rLog("matching ID", push)
                true
            }
            // match parent & timestamp
            else if (parentID != null && parentType != null) {
                val pID = push.getString("parent_id")
                val pType = push.getString("parent_type")
                if (pID == parentID && pType == parentType) {
                    if (timestamp == null) {
                        // match all parent IDs & types
                        rLog("matching parent", push)
                        true
                    } else {
                        // match before timestamp
                        push.getString("history_item_date")?.toLongOrNull()?.let { pushTimestamp ->
                            if (pushTimestamp <= timestamp) {
                                rLog("matching timestamp", push)
                                true
                            } else {
                                false
                            }
                        } ?: false
                    }
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    // clear pushes matching IDs; if a comment has a parent comment, match all replies in that thread up to the ID
    fun clearPush(context: Context, commentIds: List<String>) {
        rLog("🟢 [PUSH] commentIDs:", commentIds)
        // Pushes without comment_id are ignored. The map is keyed by comment ID, so when two
        // notifications share one, the later entry wins.
        clearProcess(context) { notifications ->
            val pushes = notifications.mapNotNull { (id, bundle) ->
                val commentId = bundle.getString("comment_id")
                if (commentId != null) {
                    commentId to Push(
                        id = id,
                        commentId = commentId,
                        parentId = bundle.getString("parent_comment_id")
                    )
                } else {
                    null
                }
            }.toMap()

            val idsToRemove = mutableListOf<Int>()

            // For a reply, every push in the same thread with a numerically lower or equal comment
            // ID is taken. For example, with replies 5 and 7 under one parent, clearing 7 removes
            // both, while clearing 5 removes only 5. Comment IDs that don't parse count as 0.
            // Requested IDs with no active push are skipped, and overlapping picks are merged
            // later by distinct.
            commentIds.forEach { cID ->
                pushes[cID]?.let { push ->
                    if (push.parentId != null) {
                        // include all earlier replies in the same thread
                        pushes.values.filter {
                            it.parentId == push.parentId &&
                            (it.commentId.toIntOrNull() ?: 0) <= (push.commentId.toIntOrNull() ?: 0)
                        }.map { it.id }.let {
                            idsToRemove.addAll(it)
                        }
                    } else {
                        idsToRemove.add(push.id)
                    }
                }
            }

            idsToRemove
        }
    }

    /**
     * Turns a per-bundle test into a clearProcess rule by keeping the notification IDs whose
     * extras pass it.
     */
    private fun clearCompare(context: Context, compare: (Bundle) -> Boolean) {
        clearProcess(context) { notifications ->
            notifications.mapNotNull { (id, bundle) ->
                id.takeIf { compare(bundle) }
            }
        }
    }

    /**
     * Does nothing if NotificationManager is unavailable. process receives a map from notification
     * ID to extras, with ID 0 left out, and returns the IDs to cancel.
     */
    private fun clearProcess(context: Context, process: (Map<Int, Bundle>) -> List<Int>) {
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.let { manager ->
            val notifications = manager.activeNotifications
                .map { it.id to it.notification.extras }.toMap()
            // notification ID 0 is left out of processing
                .minus(0)

            val idsToRemove = process(notifications).distinct().toMutableList()

            rLog("🟢 [PUSH] remove IDs:", idsToRemove)

            // With duplicates dropped, equal counts mean the selection covers every processed
            // notification, and ID 0 is cancelled too.
            val allRemoved = notifications.size == idsToRemove.size
            // When nothing else is active, both sizes are 0, so ID 0 is still cancelled.
            if (allRemoved) idsToRemove.add(0)

            var messageCount = 0
            var shouldSaveCount = false
            // Each notification is read before it is cancelled so its messages can still be
            // counted. A MessagingStyle adds its message count, any other notification adds 1, and
            // ID 0 never counts. IDs that are no longer active are cancelled but not counted.
            for (idToRemove in idsToRemove) {
                manager.activeNotifications.firstOrNull { it.id == idToRemove }?.notification?.let { notification ->
                    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
                    if (style != null) {
                        val count = style.messages.size
                        if (idToRemove != 0) {
                            messageCount += count
                            shouldSaveCount = true
                        }
                    } else {
                        if (idToRemove != 0) {
                            // message style wasn't found; keep track of this message as a count of 1
                            messageCount++
                            shouldSaveCount = true
                        }
                    }
                }
                manager.cancel(idToRemove)
            }

            if (shouldSaveCount) {
                // Stores only this call's total, replacing any earlier value. For example,
                // clearing two notifications with 3 and 1 messages stores 4.
                getPrefs(context).edit().putInt(CLEARED_COUNT_KEY, messageCount).commit()
                rLog("🟢 [PUSH] setting cleared count to:", messageCount)
                rLog("🟢 [PUSH] cleared IDs:", idsToRemove)
            }
        }
    }

    private fun rLog(vararg messages: Any?) {
        // Arguments are joined by spaces, so the null entries that clear passes show up as the
        // text null.
        Log.d(tag, messages.joinToString(" "))
    }

    /**
     * Cancels every active notification, ID 0 included, without changing the cleared count.
     */
    fun clearAllPushes(context: Context) {
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.let { manager ->
            manager.activeNotifications.forEach {
                manager.cancel(it.id)
            }
        }
    }

    /**
     * Returns true only for a non-empty google.message_id already in the queue. Otherwise it
     * records the ID and returns false, so a missing or empty ID is never treated as a duplicate.
     */
    fun alreadyReceived(intent: Intent): Boolean {
        intent.getStringExtra("google.message_id")?.let { messageId ->
            if (messageId.isNotEmpty()) {
                if (recentlyReceivedMessageIds.contains(messageId)) {
                    rLog("Dropping duplicate message ID: $messageId")
                    return true
                }
                // Maintain max queue size
                if (recentlyReceivedMessageIds.size >= RECENTLY_RECEIVED_MESSAGE_IDS_MAX_SIZE) {
                    recentlyReceivedMessageIds.remove()
                }
                recentlyReceivedMessageIds.add(messageId)
            }
        }
        return false
    }

    /**
     * Same check as alreadyReceived, but against the uuid extra and the 100-entry queue.
     */
    fun alreadyReceivedCU(intent: Intent): Boolean {
        intent.getStringExtra("uuid")?.let { messageId ->
            if (messageId.isNotEmpty()) {
                if (recentlyReceivedMessageUUIds.contains(messageId)) {
                    rLog("Dropping duplicate UUID: $messageId")
                    return true
                }
                // Maintain max queue size
                if (recentlyReceivedMessageUUIds.size >= RECENTLY_RECEIVED_MESSAGE_UUIDS_MAX_SIZE) {
                    recentlyReceivedMessageUUIds.remove()
                }
                recentlyReceivedMessageUUIds.add(messageId)
            }
        }
        return false
    }

    /**
     * Thread data for clearPush: the notification ID plus its comment_id and parent_comment_id
     * extras.
     */
    private data class Push(val id: Int, val commentId: String, val parentId: String?)
}
