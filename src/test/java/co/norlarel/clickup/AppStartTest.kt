package co.norlarel.clickup

import androidx.work.WorkManager
import co.norlarel.clickup.widgets.WidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1, and the README's start command: the launcher opens MainActivity. */
class AppStartTest : AppTest() {
    @Test
    fun launcherStartsTheApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            val engine = FlutterHelper.engine!!
            println("FlutterHelper.engine set: $engine")
            val messenger = engine.dartExecutor.binaryMessenger
            val calls = listOf("setChat" to listOf(true), "setCreateDoc" to listOf(true), "clearPush" to listOf(listOf<String>()),
                "clearAllPushes" to null, "minimizeApp" to null)
            for ((method, args) in calls) {
                val reply = messenger.dartSend("dev.flutter.pigeon.clickup.AbstractAndroidApi.$method", args)
                println("AbstractAndroidApi.$method answers $reply")
                assertEquals(listOf(null), reply)
            }
            assertTrue(engine.plugins.has(WidgetPlugin::class.java) && engine.plugins.has(CallServicePlugin::class.java))
            println("plugins attached: WidgetPlugin, CallServicePlugin")
            for (name in listOf("PushTraceUploader", "updateWidgets")) {
                val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()
                println("work scheduled: $name ${work.map { it.state }}")
                assertEquals(1, work.size)
            }
        }
    }
}
