package co.norlarel.clickup

import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.AbstractFlutterApi
import unnamed.PGLocation
import unnamed.PGUrl

/** Jobs 2 to 5: Dart calls AndroidApi over the pigeon channels, and native code calls Dart. */
class AndroidApiTest : AppTest() {
    private val api = "dev.flutter.pigeon.clickup.AbstractAndroidApi"

    private fun withMain(block: (MainActivity) -> Unit) =
        Robolectric.buildActivity(MainActivity::class.java).setup().use { block(it.get()) }

    private fun dart(method: String, vararg args: Any?) =
        FlutterHelper.engine!!.dartExecutor.binaryMessenger.dartSend("$api.$method", args.toList())

    private fun enabled(cls: Class<*>) = app.packageManager.getComponentEnabledSetting(ComponentName(app, cls))

    private fun post(id: Int, commentId: String?, parent: String? = null) {
        val extras = Bundle().apply { putString("comment_id", commentId); putString("parent_comment_id", parent) }
        notifications.notify(id, NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_push_notification).setExtras(extras).build())
    }

    @Test
    fun setChatAndSetCreateDocToggleTheirEntryPoints() = withMain {
        assertEquals(listOf(null), dart("setChat", false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(ShareToChatActivity::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(OpenChatShortcutActivity::class.java))
        dart("setChat", true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(ShareToChatActivity::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(OpenChatShortcutActivity::class.java))
        dart("setCreateDoc", false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(CreateDocShortcutActivity::class.java))
        dart("setCreateDoc", true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(CreateDocShortcutActivity::class.java))
    }

    @Test
    fun clearPushClearsEarlierRepliesOfTheThreadAndStoresTheCount() = withMain {
        post(1, "17", "p"); post(2, "42", "p"); post(3, "50", "p"); post(4, "9"); post(5, "10"); post(0, null)
        assertEquals(listOf(null), dart("clearPush", listOf("42", "9")))
        assertEquals(setOf(0, 3, 5), shownIds())
        assertEquals(3, PushUtils.getClearedCount(app))
        // Clearing every remaining notification takes the group summary 0 with it.
        dart("clearPush", listOf("50", "10"))
        assertEquals(emptySet<Int>(), shownIds())
        assertEquals(2, PushUtils.getClearedCount(app))
    }

    @Test
    fun clearPushWithANonStringComesBackAsAnError() = withMain {
        post(1, "17")
        val error = (dart("clearPush", listOf(17L)) as List<*>).single() as List<*>
        assertEquals("ClassCastException", error[0])
        assertTrue((error[2] as String).contains("Stacktrace"))
        assertEquals(setOf(1), shownIds())
    }

    @Test
    fun clearAllPushesAndMinimizeApp() = withMain { activity ->
        post(1, "17"); post(0, null)
        dart("clearAllPushes")
        assertEquals(emptySet<Int>(), shownIds())
        dart("minimizeApp")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun flutterApiCallsReachDartWithTheirArgumentsAndCustomTypes() = withMain {
        val messenger = FlutterHelper.engine!!.dartExecutor.binaryMessenger
        val replies = messenger.dartHandles("reply")
        val posts = messenger.dartHandles("postToChat", "posted")
        messenger.dartHandles("workspaces", listOf(PGLocation("7", "Team"), PGLocation("8", "Home")))
        var workspaces: List<PGLocation>? = null
        var posted: String? = null
        FlutterHelper.api(app) { flutterApi, done ->
            flutterApi!!.reply(7L, "task", true, null, "hi") {}
            flutterApi.workspaces { workspaces = it }
            flutterApi.postToChat(7L, "room", "text", listOf(PGUrl("https://a"), PGUrl("https://b"))) { posted = it; done() }
        }
        assertEquals(listOf(listOf(7L, "task", true, null, "hi")), replies)
        assertEquals(listOf(PGLocation("7", "Team"), PGLocation("8", "Home")), workspaces)
        assertEquals(listOf(listOf(7L, "room", "text", listOf(PGUrl("https://a"), PGUrl("https://b")))), posts)
        assertEquals("posted", posted)
    }
}
