package co.norlarel.clickup

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pushserver.PushServer
import unnamed.AbstractFlutterApi
import java.util.concurrent.Executors

/** Resets the app's process-wide state and stands in for WorkManager's startup provider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    fun shownIds() = notifications.activeNotifications.map { it.id }.toSet()

    private val messaging by lazy { Robolectric.buildService(MessagingService::class.java).create().get() }

    /** The push server sends a push with this data, and FCM hands it to MessagingService. */
    fun push(vararg data: Pair<String, String>) = PushServer.deliver(messaging, *data)

    @Before
    fun resetApp() {
        FlutterHelper.engine = null
        FlutterHelper.api = null
        DartExecutor.dartPrograms.clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
        )
    }

    /** Dart sends a pigeon message and gets the reply. */
    fun BinaryMessenger.dartSend(channel: String, message: Any?): Any? {
        var reply: Any? = "no reply"
        BasicMessageChannel(this, channel, AbstractFlutterApi.codec).send(message) { reply = it }
        return reply
    }

    /** Dart answers an AbstractFlutterApi method with `answer` and records each call's arguments. */
    fun BinaryMessenger.dartHandles(method: String, answer: Any? = null): MutableList<List<Any?>> {
        val calls = mutableListOf<List<Any?>>()
        BasicMessageChannel(this, "dev.flutter.pigeon.clickup.AbstractFlutterApi.$method", AbstractFlutterApi.codec)
            .setMessageHandler { message, reply -> calls += (message as List<Any?>? ?: emptyList()); reply.reply(answer) }
        return calls
    }

    /** Runs the block on a worker thread while the main looper keeps running, as a worker does. */
    fun <T> onWorkerThread(block: () -> T): T {
        val task = Executors.newSingleThreadExecutor().submit(block)
        while (!task.isDone) shadowOf(Looper.getMainLooper()).idle()
        return task.get()
    }
}
