package co.norlarel.clickup

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import androidx.core.app.NotificationCompat.MessagingStyle
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutManagerCompat
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

/** Jobs 6 to 9 and 13: FCM hands pushes to MessagingService.handleIntent. */
class MessagingServiceTest : AppTest() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val green = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val png = ByteArrayOutputStream().also { green.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/sam.png") 200 else 404, 0); it.responseBody.use { b -> b.write(png) } }
        start()
    }
    private val avatars = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun sender(id: String, name: String, url: String? = null, color: String? = null) =
        JSONObject().put("id", id).put("name", name).putOpt("url", url).putOpt("color", color).toString()

    private fun shown(key: String, value: String): Notification? =
        notifications.activeNotifications.firstOrNull { it.id != 0 && it.notification.extras.getString(key) == value }?.notification

    private fun messages(key: String, value: String) = MessagingStyle.extractMessagingStyleFromNotification(shown(key, value)!!)!!.messages

    private fun shortcutLabel(id: String) = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == id }.shortLabel.toString()

    /** The avatar's colour near its top, clear of the initials. */
    private fun avatarColour(person: Person) =
        (person.icon!!.loadDrawable(app) as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 8) }

    @Test
    fun dmPushShowsAConversationThatLaterPushesJoin() {
        push("view_id" to "dm1", "view_type" to "30", "sender" to sender("u1", "Sam", "$avatars/sam.png"),
            "gcm.notification.body" to "Sam: hello", "gcm.notification.sound2" to "mention", "team_id" to "5")
        val first = shown("view_id", "dm1")!!
        assertEquals("com.clickup.mobile.pushnotification.mentions", first.channelId)
        val message = messages("view_id", "dm1").single()
        assertEquals("hello", message.text)
        assertEquals("Sam", message.person!!.name)
        assertEquals(Color.GREEN, avatarColour(message.person!!))
        assertEquals("Sam", shortcutLabel("dm1"))
        assertTrue(shadowOf(notifications).getNotification(0).flags and Notification.FLAG_GROUP_SUMMARY != 0)

        push("view_id" to "dm1", "view_type" to "30", "sender" to sender("u1", "Sam", "$avatars/sam.png"), "gcm.notification.body" to "Sam: again")
        assertEquals(listOf("hello", "again"), messages("view_id", "dm1").map { it.text })
        assertEquals(setOf(0, shownIds().single { it != 0 }), shownIds())

        // A plain push goes on the notifications channel; an avatar that fails to load falls back to initials on the colour.
        push("view_id" to "dm2", "view_type" to "30", "sender" to sender("u2", "Kim Lee", "$avatars/missing.png", "#0000ff"), "gcm.notification.body" to "hey")
        assertEquals("com.clickup.mobile.pushnotification.notifications", shown("view_id", "dm2")!!.channelId)
        assertEquals(Color.BLUE, avatarColour(messages("view_id", "dm2").single().person!!))
        // A changed colour draws a new avatar rather than the cached one.
        push("view_id" to "dm3", "view_type" to "30", "sender" to sender("u2", "Kim Lee", null, "#ff0000"), "gcm.notification.body" to "hey")
        assertEquals(Color.RED, avatarColour(messages("view_id", "dm3").single().person!!))
    }

    @Test
    fun eachKindOfPushGetsItsOwnShortcut() {
        val sam = sender("u1", "Sam")
        push("task_id" to "t1", "gcm.notification.title" to "Fix bug", "sender" to sam, "gcm.notification.body" to "Sam assigned you")
        assertEquals("Fix bug", shortcutLabel("t1"))
        assertEquals("Assigned you", messages("task_id", "t1").single().text)
        push("view_id" to "d1", "view_type" to "9", "gcm.notification.title" to "Spec", "sender" to sam, "gcm.notification.body" to "edited")
        assertEquals("Spec", shortcutLabel("d1"))
        push("view_id" to "c1", "view_type" to "1", "channel_name" to "general", "sender" to sam, "gcm.notification.body" to "Sam mentioned you: hi")
        assertEquals("general • Mention", shortcutLabel("c1"))
        assertEquals("hi", messages("view_id", "c1").single().text)

        app.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE).edit().putString("userId", "me").commit()
        val followers = JSONArray().put(JSONObject(sender("u3", "Ann"))).put(JSONObject(sender("me", "Me"))).put(JSONObject(sender("u2", "Bob")))
        push("view_id" to "g1", "view_type" to "31", "group_dm_followers" to followers.toString(), "sender" to sam, "gcm.notification.body" to "yo")
        assertEquals("Bob, Ann", shortcutLabel("g1"))

        push("gcm.notification.title" to "Reminder", "gcm.notification.body" to "Write report, due tomorrow")
        val reminder = messages("gcm.notification.title", "Reminder").single()
        assertEquals("Due tomorrow", reminder.text)
        assertEquals("Write report", reminder.person!!.name)
        assertEquals(R.drawable.ic_shortcut_create_reminder, reminder.person!!.icon!!.resId)
        assertEquals("Reminder", shortcutLabel("doc"))
    }

    @Test
    fun duplicatesSilentPushesAndClearEntriesShowNothing() {
        push("view_id" to "v1", "google.message_id" to "m1", "comment_id" to "c1", "gcm.notification.body" to "one")
        push("view_id" to "v1", "google.message_id" to "m1", "comment_id" to "c1", "gcm.notification.body" to "dup")
        push("view_id" to "v1", "uuid" to "dedup-1", "comment_id" to "c1", "gcm.notification.body" to "two")
        push("view_id" to "v1", "uuid" to "dedup-1", "comment_id" to "c1", "gcm.notification.body" to "dup")
        push("view_id" to "v1", "silent" to "true", "comment_id" to "c1", "gcm.notification.body" to "quiet")
        assertEquals(listOf("one", "two"), messages("view_id", "v1").map { it.text })
        // Only the last ten message ids are remembered.
        repeat(10) { push("google.message_id" to "other-$it", "silent" to "true") }
        push("view_id" to "v1", "google.message_id" to "m1", "comment_id" to "c1", "gcm.notification.body" to "three")
        assertEquals(listOf("one", "two", "three"), messages("view_id", "v1").map { it.text })

        push("view_id" to "v2", "parent_id" to "L1", "parent_type" to "6", "history_item_date" to "100", "gcm.notification.body" to "old")
        push("view_id" to "v3", "parent_id" to "L1", "parent_type" to "6", "history_item_date" to "300", "gcm.notification.body" to "new")
        push("view_id" to "v4", "parent_id" to "L2", "parent_type" to "6", "gcm.notification.body" to "other")
        fun clear(entry: JSONObject) = push("silent" to "true", "notification_state" to JSONArray().put(entry.put("action", "clear")).toString())
        clear(JSONObject().put("parent_id", "L1").put("parent_type", "6").put("clear_before_date", "200"))
        assertNull(shown("view_id", "v2"))
        assertTrue(shown("view_id", "v3") != null && shown("view_id", "v4") != null)
        clear(JSONObject().put("parent_id", "L1").put("parent_type", "6"))
        assertNull(shown("view_id", "v3"))
        clear(JSONObject().put("comment_id", "c1"))
        assertNull(shown("view_id", "v1"))
        assertTrue(shown("view_id", "v4") != null)
    }

    @Test
    fun healthChecksAndTraceRequestsGoToDart() {
        val messenger = FlutterEngine(app).also { FlutterHelper.engine = it }.dartExecutor.binaryMessenger
        val checks = messenger.dartHandles("receivedHealthCheck")
        val traces = messenger.dartHandles("submitPushData")
        push("action" to "health_check", "team_id" to "5")
        push("action" to "send_push_traces")
        assertEquals("health_check", JSONObject(checks.single()[0] as String).getString("action"))
        assertEquals(listOf(listOf("silent push")), traces)
        assertEquals(emptySet<Int>(), shownIds())
    }

    @Test
    fun metricsAreSavedPerTeam() {
        val dir = File(app.getDir("flutter", Context.MODE_PRIVATE), "pushMetrics/5")
        fun metrics() = dir.listFiles().orEmpty().map { JSONObject(it.readText()) }
        push("view_id" to "x", "gcm.notification.body" to "no team")
        assertFalse(dir.exists())

        PushUtils.clearCount(app)
        push("view_id" to "y", "comment_id" to "c7", "gcm.notification.body" to "cleared")
        PushUtils.clearPush(app, listOf("c7"))
        push("view_id" to "x", "team_id" to "5", "trace_id" to "tr", "uuid" to "metric-1", "gcm.notification.body" to "hi")
        push("view_id" to "x", "team_id" to "5", "trace_id" to "tr", "uuid" to "metric-1")
        // Both pushes are received, the first is shown, the repeated one skipped.
        assertEquals(listOf("received", "received", "shown", "skipped"), metrics().map { it.getString("metric") }.sorted())
        assertTrue(metrics().all { it.getString("trace_id") == "tr" && it.getString("platform") == "android" })
        val props = metrics().mapNotNull { it.optJSONObject("props")?.toString() }.sorted()
        assertEquals(listOf("{\"notifications_cleared_count\":1}", "{\"reason\":\"cu dedup\"}"), props)
    }

    @Test
    fun tappingANotificationOpensMainActivityWithThePush() {
        push("task_id" to "t9", "sender" to sender("u1", "Sam"), "gcm.notification.body" to "hi")
        shown("task_id", "t9")!!.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("t9", opened.getStringExtra("task_id"))
    }
}
