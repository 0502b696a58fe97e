package co.norlarel.clickup

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** Job 14: launcher shortcuts, quick-settings tiles and the share sheet open MainActivity. */
class EntryPointsTest : AppTest() {
    private fun opened(activity: Class<out Activity>, intent: Intent = Intent()): Intent {
        val controller = Robolectric.buildActivity(activity, intent).setup()
        assertTrue(controller.get().isFinishing)
        return shadowOf(controller.get()).nextStartedActivity.also {
            assertEquals(MainActivity::class.java.name, it.component!!.className)
        }
    }

    private fun share(text: String?) = opened(ShareToChatActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text))

    @Test
    fun shortcutsOpenMainActivityWithTheirAction() {
        for ((activity, action) in listOf(OpenChatShortcutActivity::class.java to "openChat", OpenInboxShortcutActivity::class.java to "openInbox",
            OpenMyWorkShortcutActivity::class.java to "openMyWork", CreateDocShortcutActivity::class.java to "createDoc")) {
            assertEquals(action, opened(activity).getStringExtra("shareAction"))
        }
    }

    @Test
    fun sharedTextReachesMainActivity() {
        for (text in listOf("first note", "second note")) {
            val intent = share(text)
            assertEquals("shareToChat", intent.getStringExtra("shareAction"))
            assertEquals(text, intent.getStringExtra("shareText"))
        }
        assertNull(share(null).getStringExtra("shareText"))
    }

    @Test
    fun tilesOpenMainActivityWithTheirAction() {
        for ((tile, action) in listOf(OpenChatTileService::class.java to "openChat", OpenInboxTileService::class.java to "openInbox",
            OpenMyWorkTileService::class.java to "openMyWork")) {
            val service = Robolectric.buildService(tile).create().get()
            // System UI's side of the tile: it starts the PendingIntent that the tile hands it.
            val systemUi = Class.forName("android.service.quicksettings.IQSService")
            ReflectionHelpers.setField(service, "mService", Proxy.newProxyInstance(systemUi.classLoader, arrayOf(systemUi)) { _, method, args ->
                if (method.name == "startActivity") (args[1] as PendingIntent).send()
                null
            })
            service.onClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            assertEquals(action, intent.getStringExtra("shareAction"))
        }
    }
}
