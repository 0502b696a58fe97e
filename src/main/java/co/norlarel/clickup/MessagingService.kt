package co.norlarel.clickup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val kDefaultHex = "#7b68ee"

/**
 * Parsed once when the file loads; an invalid hex string would throw at that point.
 */
val defaultColor = Color.parseColor(kDefaultHex)

/**
 * MessagingService handles Firebase Cloud Messaging (FCM) push notifications.
 *
 * Design: Uses the MessagingStyle API to create rich, conversation-style notifications
 * with messaging-style APIs (Person, Message, MessagingStyle). Each notification is
 * treated as a message and groups conversations by sender and context.
 *
 * Key features:
 * - Supports single and group notifications for conversations and activities
 * - Notifications are grouped by context
 * - Notifications can be cleared in bulk for an entity
 * - Deduplicates notifications that are also sent from ClickUp Push
 * - Fetches and caches sender/profileImage for personalized notifications
 */
class MessagingService : FirebaseMessagingService() {

    private val tag = "MessagingService"

    /** Called when FCM issues a new token; nothing is done with it here. */
    override fun onNewToken(token: String) {}

    /** Catches messages for certain intents before handing off to FCM. */
    override fun handleIntent(intent: Intent) {
        // Try to handle the message, but fallback to the default method if it fails.
        if (!sendNotification(intent)) super.handleIntent(intent)
    }

    /** Sends out the notification we received for an incoming FCM message. */
    private fun sendNotification(intent: Intent): Boolean {
        val b = intent.extras!!
        val context: MessagingService = this

        // Handle SyncUp invitation notifications (Desktop to Android calls)
        // Check for specific SyncUp invitation data fields regardless of action
        val invitationId = b.getString("id")
        val syncUpId = b.getString("syncup_id")
        val roomId = b.getString("room_id")
        val username = b.getString("source_username")
        val action = b.getString("action")
        val state = b.getString("state")
        val workspaceId = b.getString("workspaceId") // For avatar fetching
        val avatar = b.getString("avatar") // Avatar URL directly from notification

        val msgTitle = b.getString("gcm.notification.title")
        val msgBody = b.getString("gcm.notification.body")
        // An invitation must carry no notification title or body; it is handled before metrics and
        // deduplication, so it is never counted or skipped as a duplicate.
        if (invitationId != null && syncUpId != null && roomId != null && action == "create" && msgTitle == null && msgBody == null) {
            startIncomingAndroidCall(invitationId, syncUpId, roomId, username, workspaceId, avatar)
            Log.d(tag, "\uD83D\uDCDE SyncUp invitation - ID: $invitationId, SyncUpID: $syncUpId, RoomID: $roomId, WorkspaceID: $workspaceId")
            return true // We handled this, no need for regular notification
        } else if (invitationId != null && (state == "cancelled" || state == "rejected")) {
            endIncomingAndroidCall(invitationId)
            Log.d(tag, "\uD83D\uDCDE Processing SyncUp call end/cancel")
            return true // We handled this, no need for regular notification
        }

        // Log the metric that the notification was received
        saveMetric("received", b)
        // Handle duplicate push notifications.
        if (PushUtils.alreadyReceived(intent)) {
            saveMetric("skipped", b, "fb dedup")
            return true // True -> We're done processing the message
        }
        if (PushUtils.alreadyReceivedCU(intent)) {
            saveMetric("skipped", b, "cu dedup")
            return true // Handled notification, we're done
        }

        // Health check notifications (periodic silent notifications should not display)
        if (action == "health_check") {
            saveMetric("skipped", b, "silent") // Log the metric that the notification was dismissed
            // Both branches call done, so the callback completes even when no API is available.
            FlutterHelper.api(context) { api, done ->
                // Let Dart know the Health Check push was received.
                if (api != null) {
                    api.receivedHealthCheck(bundleToJson(b)) { done() }
                } else {
                    done()
                }
            }
            return true // Handled notification, we're done
        }
        if (action == "send_push_traces") {
            saveMetric("skipped", b, "silent") // Log the metric that the notification was dismissed
            FlutterHelper.api(context) { api, done ->
                // Submit any push traces for silent push notifications
                if (api != null) {
                    api.submitPushData("silent push") { done() }
                } else {
                    done()
                }
            }
            return true // Handled notification, we're done
        }

        // Parse and clear group notifications as necessary
        val notificationState = b.getString("notification_state")
        // Each entry must have an "action" key, and malformed JSON throws out of this method;
        // optString gives an empty string for missing keys, so a missing clear_before_date becomes
        // null through toLongOrNull.
        if (notificationState != null) {
            val j = JSONArray(notificationState)
            for (i in 0 until j.length()) { // Clear notifications for the given parent
                val json = j.getJSONObject(i)
                if (json.getString("action") == "clear") {
                    PushUtils.clear(
                        context,
                        json.optString("parent_id"),
                        json.optString("parent_type"),
                        json.optString("clear_before_date")?.toLongOrNull(),
                        json.optString("comment_id")
                    )
                }
            }
        }

        // Dismiss if it's a 'silent' notification (that shouldn't actually show on device)
        if (b.getString("silent") == "true") {
            saveMetric("skipped", b, "silent") // Log the metric that the notification was dismissed
            return true // Handled notification, we're done
        }

        // Check the sound we'll use for this message.
        val sound = b.getString("gcm.notification.sound2")
        val isMention = sound == "mention"
        val notificationChannel = if (isMention) "Mentions" else "Notifications"
        val resId = if (isMention) R.raw.mention else R.raw.notification
        // For example, a mention push uses "com.clickup.mobile.pushnotification.mentions".
        val channelId = "com.clickup.mobile.pushnotification.${notificationChannel.lowercase(Locale.ROOT)}"

        // Create the notification channel and sound we'll use.
        val notificationSoundUri = Uri.parse("android.resource://${packageName}/${resId}")
        // Android keeps a channel's sound once the channel exists, so each sound gets its own
        // channel id rather than changing one channel.
        val channel =
            NotificationChannel(channelId, "ClickUp $notificationChannel", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Push notification channel"
        channel.setSound(
            notificationSoundUri,
            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        )
        // Retrieve a NotificationManager in order to interact with the notification.
        val notificationManager =
            ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?: return false

        // Delete the old 'com.clickup.mobile.pushnotification' notification channel
        notificationManager.deleteNotificationChannel("com.clickup.mobile.pushnotification")
        // Delete the old 'com.clickup.mobile.pushnotification.sounds' notification channel
        notificationManager.deleteNotificationChannel("com.clickup.mobile.pushnotification.sounds")
        // Create the per-sound notification channel
        notificationManager.createNotificationChannel(channel)

        // Get notification info out of the message (message out of 'gcm.notification.body')
        var title = b.getString("gcm.notification.title")
        var message = b.getString("gcm.notification.body")
        // Zero when the key is missing or not stored as a long.
        val initialTimestamp = b.getLong("google.sent_time") // Initial timestamp
        // Throws on a team_id that is not numeric.
        val teamId: Long? = b.getString("team_id")?.toLong() // The workspace id
        val field = b.getString("field") // e.g. comment_assigned or comment_resolved (otherwise null)
        val sender = b.getString("sender") // JSON String, sender info - name and url, icon and id
        val senderJson = sender ?: "" // Empty when no sender was provided
        val senderUser: User? =
            try {
                // A missing sender gives an empty string and a malformed one bad JSON; both make
                // the parse throw and leave senderUser null.
                User(JSONObject(senderJson))
            } catch (e: Exception) {
                null
            }
        val channelName = b.getString("channel_name")
        // For example, sender "Sam" and body "Sam mentioned you: hi" give true; false with no
        // sender name or no body.
        val isMentionOfMe = senderUser?.name?.let { message?.startsWith("${it} mentioned you: ") ?: false } ?: false

        val imageUrl = b.getString("attachment") // Image URL
        val imageBitmap: Bitmap? = FlutterHelper.fetchBitmap(context, teamId, imageUrl)
        /**
         * Make It Personal
         * Associate the notification with a specific user, work object or DM.
         */
        // Check if it's a msg, task, doc that we're making the notification for
        val taskId = b.getString("task_id")
        val viewId = b.getString("view_id") // The view id
        val commentId = b.getString("comment_id") // Comment that the Assign/Resolve is for
        val parentCommentId = b.getString("parent_comment_id") // Comment that it was a reply to

        // Views win over tasks; pushes with neither id all share the "doc" key.
        val objectId = viewId ?: taskId ?: "doc"

        val viewType = b.getString("view_type")
        val isTaskObj = taskId != null
        val isDocObj = viewType == "9"
        val isDM = viewType == "30"
        val isGroupDM = viewType == "31"
        val isConversationObj = isDM || isGroupDM

        // Check if it's a reminder notification and convert the title and body accordingly
        val isReminder =
            if (field == null && sender == null) { // Sent only as a title and body
                title?.contains("reminder", ignoreCase = true) == true ||
                    message?.startsWith("\uD83D\uDD14\uFE0FReminder") == true
            } else {
                false
            }
        if (isReminder) {
            // For example, "Write report, due tomorrow" becomes title "Write report" and message
            // "Due tomorrow".
            if (message?.contains(", due") == true) { // Body holds the task name before ", due"
                title = message.substringBefore(", due") // Set the title to the task name
                message = message.replace("$title, due", "Due") // Set the message to the due date
            } else { // Strip the reminder prefix and split the task name from the time
                // For example, the prefix followed by "Write report at 5pm" becomes title "Write
                // report" and message "At 5pm"; without " at " the title is the whole text and the
                // message is left unchanged.
                val t = message?.replace("^\uD83D\uDD14\uFE0FReminder: ".toRegex(), "")
                title = t?.substringBefore(" at ") // Set the title to the task name
                message = t?.replace("$title at", "At") // Set the message to the due date
            }
        }

        // Remove unnecessary text in comment messages
        val senderName = senderUser?.name
        if (senderName != null) {
            // The sender name is matched literally
            val escapedName = Regex.escape(senderName)
            // Order matters: the "mentioned you: " prefix is stripped before the plain "mentioned"
            // rule, so "Sam mentioned you: hi" becomes "hi", not "Mentioned you: hi".
            message = message
                ?.replace("A SyncUp is starting", "Started a SyncUp")
                ?.replace("^$escapedName( mentioned you)?: ".toRegex(), "") // Comment messages includes a prefix sometimes
                ?.replace("^$escapedName mentioned".toRegex(), "Mentioned") // The mention includes their entire sentence before the mentions
                ?.replace("^$escapedName assigned".toRegex(), "Assigned") // Remove uneeded text before the assignee names
                ?.replace("^$escapedName reacted".toRegex(), "Reacted") // Same for reacted text and username
                ?.replace("^$escapedName invited".toRegex(), "Invited") // Same for invited user and username
                ?.replace("^undefined assigned".toRegex(), "Assigned")
        }

        val isAssignedComment = field == "comment_assigned"
        val isResolvedComment = field == "comment_resolved"
        val imageDrawable = R.drawable.ic_push_comment

        /** Notification sender info */
        val fromUser = when {
            isAssignedComment -> nameSender(context, "Assigned Comment", imageDrawable)
            isResolvedComment -> nameSender(context, "Resolved Comment", imageDrawable)
            isReminder -> nameSender(context, title ?: "Reminder", R.drawable.ic_shortcut_create_reminder)
            field == null && sender == null -> nameSender(context, title ?: "Clickup", R.mipmap.ic_launcher)
            else -> senderUser.buildSender(context, teamId)
        }

        // Build the current notification message to share with the user
        val notificationMessage = NotificationCompat.MessagingStyle.Message(message ?: "", initialTimestamp, fromUser)

        // Object id plus the parent comment id, or the comment id only for objects that are not
        // conversations, tasks or docs; otherwise the null prints as text, e.g. task "abc" with no
        // parent gives "abc:null".
        val notificationTag =
            objectId + ":" + (parentCommentId ?: if (!isConversationObj && taskId == null && viewType != "9") commentId else null)
        // Equal tags always give equal ids, so a later push for the same thread finds and replaces
        // the earlier notification instead of adding a new one.
        val notificationId = notificationTag.hashCode() // Unique value since tags and ids are not related
        // Messages already shown under this id are pulled back out so the new message is appended
        // to the same conversation.
        val activeNs = notificationManager.activeNotifications.firstOrNull { it.id == notificationId }
        val restoredStyle = activeNs?.notification?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }

        /**
         * Build a pretty name next to the timestamp in the collapsed notification
         * Mentions > Replies (on a thread)
         */
        // Use for the shared shortcut and DM names
        val notificationSubText = when {
            // A mention takes precedence over the replies label when both apply.
            isMentionOfMe -> " \u2022 Mention"
            parentCommentId != null -> " \u2022 Replies"
            else -> "" // Skip applying the group text
        }
        when {
            isDM -> { // DMs
                val personName = fromUser.name?.toString() ?: ""
                createShortcut(context, viewId ?: taskId ?: "doc", personName + notificationSubText, fromUser,  intent)
            }
            isTaskObj -> { // Task pushes
                val label = title ?: "Task"
                val updatedFromUser = nameSender(context, label, R.drawable.ic_push_task)
                val personName = updatedFromUser.name?.toString() ?: ""
                createShortcut(context, viewId ?: taskId ?: "doc", personName + notificationSubText, updatedFromUser,  intent)
            }
            isDocObj -> { // Doc pushes
                val label = title ?: "Doc"
                val updatedFromUser = nameSender(context, label, R.drawable.ic_push_doc)
                val personName = updatedFromUser.name?.toString() ?: ""
                createShortcut(context, viewId ?: taskId ?: "doc", personName + notificationSubText, updatedFromUser,  intent)
            }
            field == null && sender == null -> { // Notifications without field or sender
                val label = if (isReminder) "Reminder" else "Clickup"
                val updatedFromUser = nameSender(context, label, R.mipmap.ic_launcher)
                val personName = updatedFromUser.name?.toString() ?: ""
                createShortcut(context, viewId ?: taskId ?: "doc", personName + notificationSubText, updatedFromUser,  intent)
            }
            !isGroupDM -> { // Channel pushes
                channelShortcut(channelName, title, b, context, viewId ?: taskId ?: "doc", notificationSubText,  intent)
            }
            else -> { // Group DMs
                val followersData = b.getString("group_dm_followers") // JSON array of the followers
                try { // Combine DM followers

                    // A missing or malformed follower list throws here and falls back to the
                    // channel shortcut in the catch below.
                    val j = JSONArray(followersData)
                    val followersList = (0 until j.length()).mapNotNull {
                        try {
                            val json = j.getJSONObject(it)
                            User(json)
                        } catch (e: Exception) {
                            null
                        }
                    }.toMutableList()

                    // Remove the current user from the shortcut name & bitmap icon using data from storage
                    val me = SecureStorage(context).get("userId")
                    // The stored user id is compared with each follower id, so the viewer never
                    // appears in the group name or icon.
                    followersList.removeAll { it.id == me }

                    // A stable order keeps the cache key and the combined icon the same for the
                    // same members across pushes.
                    if (followersList.size > 1) { // Sort by id so the order stays the same, regardless of the bitmap combination process
                        followersList.sortBy { it.id }
                    }

                    /** Combine the full name list for the group name, and only the first 3 users for the bitmap */
                    /** Use the cached bitmap if it was already saved, otherwise build and save it */
                    val titleName = followersList.mapNotNull { it.name }.joinToString(", ")
                    val endFollowers = followersList.take(3) // First 3 followers will have their icons built & added
                    val teamKey: List<Any?> = listOf(teamId ?: "-")
                    // For example, team 42 with follower keys a, b and c gives "42|a|b|c"; without
                    // a team it starts with "-".
                    val bitmapName = (teamKey + endFollowers.map { it.key }).joinToString(separator = "|") // Consistent storage
                    val cachedBitmap: Bitmap? = BitmapUtils.load(context, bitmapName)
                    // On a cache miss the combined bitmap is saved under the same name, so the
                    // next push for this group loads it instead.
                    val icon = IconCompat.createWithBitmap(cachedBitmap ?: combinedBitmap(endFollowers, context, bitmapName, teamId))
                    val updatedFromUser = Person.Builder().setName(titleName).setIcon(icon).build()

                    createShortcut(context, viewId ?: taskId ?: "doc", titleName + notificationSubText, updatedFromUser,  intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    channelShortcut(channelName, title, b, context, viewId ?: taskId ?: "doc", notificationSubText,  intent)
                }
            }
        }

        // A fresh style is built only when no active notification has this id; otherwise the new
        // message joins the restored history.
        val style = restoredStyle ?: buildStyle(isDM)
        val notificationStyle = style.addMessage(notificationMessage)
        val notification =
            noteBuilder(context, notificationStyle, channelId, notificationTag, viewId ?: taskId ?: "doc", b)
                .setLargeIcon(imageBitmap)
                .setSilent(sound == null)
                .build()
        notificationManager.notify(notificationId, notification)

        /**
         * Single group notification just to create the collapsed summary pattern for all the above notifications
         */
        notificationManager.notify(
            0, // Id of the group summary notification
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setColor(defaultColor)
                .setSilent(true)
                .setGroup("all")
                .setGroupSummary(true)
                .build(),
        )

        // Log the metric that the notification was shown
        saveMetric("shown", b)

        return true // Only return 'false' if the notification can't be shown
    }

    /** Takes a user and builds the notification info for sending. */
    private fun User?.buildSender(c: Context, teamId: Long?): Person {
        val user = this
        // The icon is null when there is no user or no bitmap; the user id becomes the person key.
        val icon = user?.let { u -> BitmapUtils.bitmap(c, u) { FlutterHelper.fetchBitmap(c, teamId, u.url) } }
            ?.let { IconCompat.createWithBitmap(it) }
        return Person.Builder().setName(user?.name).setIcon(icon).setKey(user?.id).build()
    }

    /** Attach custom text to the notification bubble, or use an existing icon. */
    private fun nameSender(c: Context, title: String?, icon: Int): Person {
        // The drawable id is the key, so every message that uses the same icon is treated as the
        // same person.
        return Person.Builder()
            .setName(title)
            .setIcon(IconCompat.createWithResource(c, icon))
            .setKey(icon.toString())
            .build()
    }

    private fun buildStyle(isDM: Boolean): NotificationCompat.MessagingStyle {
        // Everything except one-to-one DMs is treated as a group conversation.
        return NotificationCompat.MessagingStyle(
            Person.Builder().setName("You").build(),
        ).setGroupConversation(!isDM)
    }

    /** Convert a view's parent into a shortcut for a group of associated notifications. */
    private fun channelShortcut(
        channelName: String?,
        title: String?,
        b: Bundle,
        c: MessagingService,
        viewId: String,
        notificationSubText: String,
        intent: Intent
    ) {
        // Name the channel next to all the notifications of the channel shortcut
        // Or by the name of the page
        val channelName = channelName ?: title ?: "ClickUp"
        val commentViewParent = b.getString("view_parent") ?: "" // The parent of the view
        val commentViewParentUser: User? =
            try {
                User(JSONObject(commentViewParent))
            } catch (e: Exception) {
                null
            }
        // Used only to render the channel icon from the channel name and the parent's color.
        val parentView = User(channelName, commentViewParentUser?.color)
        val cachedBitmap: Bitmap? = BitmapUtils.bitmap(c, parentView)
        val icon = cachedBitmap?.let { IconCompat.createWithBitmap(it) }
        val updatedFromUser = Person.Builder().setName(channelName).setIcon(icon).build()
        c.createShortcut(c, viewId, channelName + notificationSubText, updatedFromUser,  intent)
    }

    /** Combines up to 3 avatars for group DM shortcuts. */
    private fun combinedBitmap(users: List<User>, c: MessagingService, bitmapName: String, teamId: Long?): Bitmap {
        val list = users.mapNotNull { user ->
            BitmapUtils.bitmap(c, user) { FlutterHelper.fetchBitmap(c, teamId, user.url) }
        }
        return BitmapUtils.combine(list).apply {
            BitmapUtils.save(c, this, bitmapName)
        }
    }

    /** Saves a metric (received, skipped, shown), tied to the notification, for submitting with Push Traces. */
    private fun saveMetric(metric: String, b: Bundle, reason: String? = null) {
        // Clear and save the number of notifications that were cleared since the last metric
        val clearedCount = if (metric == "received" || metric == "shown") PushUtils.getClearedCount(this).also {
            PushUtils.clearCount(this)
        } else 0

        val workspaceId = b.getString("team_id")
        val traceId = b.getString("trace_id") ?: getDebugUUID()
        val uuid = b.getString("uuid") ?: getDebugUUID()
        val notificationId = b.getString("notification_id") ?: getDebugUUID()

        // Nothing is written unless the push has a workspace id and a trace id and uuid come from
        // the push or getDebugUUID.
        val data = if (workspaceId != null && traceId != null && uuid != null) {
            JSONObject().apply {
                put("platform", "android")
                put("trace_id", traceId)
                put("uuid", uuid)
                put("metric", metric)
                // For example, "shown" gives "Notification shown" and "click" gives "Notification
                // clicked".
                put("msg", "Notification ${metric.replace("click", "clicked")}")
                put("timestamp", System.currentTimeMillis())
                val props = JSONObject().apply {
                    reason?.let { put("reason", it) }
                    if (clearedCount > 0) put("notifications_cleared_count", clearedCount)
                }
                // Props are left out entirely when they have no entries.
                if (props.length() > 0) put("props", props)
                if (metric == "received") {
                    b.getString("sent_from_clickup_timestamp")?.let { sentFromClickupTimestamp ->
                        put("sent_from_clickup_timestamp", sentFromClickupTimestamp)
                    }
                }
                notificationId?.let { put("notification_id", it) }
            }.toString()
        } else null

        if (data == null) return

        // Where to store it on device for offline support
        val directory = getDir("flutter", MODE_PRIVATE)
        val fileDir = "pushMetrics/${workspaceId}"
        // Each metric gets its own file under its workspace folder, so earlier metrics are never
        // overwritten.
        val filePath = "pushMetrics/${workspaceId}/${getUUIDString()}"

        // Create the path[s] if they don't exist yet
        val parentFile = File(directory, fileDir)
        // The folders must exist before writeText, which does not create them.
        if (!parentFile.exists()) parentFile.mkdirs()
        File("$directory/$filePath").writeText(data)
    }

    /** Pushes a conversation shortcut for the notification. */
    private fun createShortcut(
        context: Context,
        viewId: String,
        shortLabel: String,
        person: Person,
        intent: Intent
    ) {
        // The shortcut id is the object id, so pushing again replaces that object's shortcut
        // instead of adding another.
        ShortcutInfoCompat.Builder(context, viewId)
            .setLongLived(false)
            .setIntent(intent)
            .setShortLabel(shortLabel)
            .setPerson(person)
            .setIcon(person.icon)
            .setIsConversation()
            .build().also { shortcut ->
                // Push the shortcut, updating it if it already exists
                ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
            }
    }

    /** Handle incoming call notifications when app is not in use */
    private fun startIncomingAndroidCall(
        invitationId: String, syncUpID: String, roomId: String, username: String?, workspaceId: String?, avatar: String?
    ) {
        // Failures are only logged, and the push still counts as handled.
        try {
            // Start the foreground ringing service and show the incoming call
            CallServicePlugin.startForegroundRingingService(this)
            CallServicePlugin.triggerIncomingCall(
                invitationId,
                roomId,
                syncUpID,
                username,
                workspaceId,
                avatar
            )

            android.util.Log.d(tag, "\uD83D\uDCDE Successfully triggered incoming Android call- invitationId: $invitationId, syncUpID: $syncUpID, roomId: $roomId, workspaceId: $workspaceId")
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(tag, "\uD83D\uDCDE Failed to wake app: ${e.message}")
        }
    }

    /** End incoming call when processing cancel/reject from Desktop */
    private fun endIncomingAndroidCall(invitationId: String) {
        try {
            // Check if app is active - if active, let Flutter handle it
            val isAppActive = FlutterHelper.isAppActive()

            // The call is ended natively only while the app is inactive; otherwise nothing is done
            // here.
            if (!isAppActive) {
                // App is not active - handle call end directly in Android
                CallServicePlugin.endIncomingCall(invitationId)
                android.util.Log.d(tag, "\uD83D\uDCDE Successfully ended incoming Android call")
            } else {
                // This case should be handled by Flutter
                android.util.Log.d(tag, "\uD83D\uDCDE App is active, skipping call end")
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e(tag, "\uD83D\uDCDE Failed to end call: ${e.message}")
        }
    }
}
