/*
 * Checks the daily push-trace upload. App start must schedule one unique periodic job. A run of
 * the worker must reach Dart's submitPushData in one of two ways: through the running app's
 * engine, or, when there is none, through a new engine started at hostConnectMain. Each test
 * registers a Dart program under that entrypoint in DartExecutor.dartPrograms, which the engine
 * runs when the entrypoint is executed, and records the entrypoint arguments in ran.
 */
package co.norlarel.clickup

import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.TimeUnit

/** Jobs 18 and 19: the daily push-trace upload and the background engine. */
class PushTraceUploaderTest : AppTest() {
    /**
     * Holds one entry per hostConnectMain run, so its size counts the engines that ran that
     * entrypoint.
     */
    private val ran = mutableListOf<List<String>?>()

    /**
     * Builds the worker class as WorkManager would and waits on the future from startWork for its
     * Result.
     */
    private fun upload() = onWorkerThread { TestListenableWorkerBuilder.from(app, PushTraceUploader::class.java).build().startWork().get() }

    @Test
    fun appStartSchedulesTheDailyUpload() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PushTraceUploader").get().single()
        // The job is expected to run first one hour after scheduling, then every 24 hours, and
        // only with a network connection.
        assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.HOURS.toMillis(1), work.initialDelayMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    @Test
    fun uploadStartsAnEngineWhenTheAppIsNotRunning() {
        // This list is filled only inside the Dart program, after the engine exists, so it stays
        // empty if hostConnectMain never runs.
        var calls = mutableListOf<List<Any?>>()
        DartExecutor.dartPrograms["hostConnectMain"] = { executor, args ->
            ran += args
            calls = executor.binaryMessenger.dartHandles("submitPushData")
        }
        assertEquals(ListenableWorker.Result.success(), upload())
        assertEquals(listOf(listOf("bg task")), ran)
        assertEquals(listOf(listOf("bg task")), calls)
    }

    @Test
    fun uploadGoesThroughTheAppsEngineWhenItRuns() {
        DartExecutor.dartPrograms["hostConnectMain"] = { _, args -> ran += args }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val calls = FlutterHelper.engine!!.dartExecutor.binaryMessenger.dartHandles("submitPushData")
        assertEquals(ListenableWorker.Result.success(), upload())
        assertEquals(listOf(listOf("bg task")), calls)
        // With the app's engine already up, the upload must not start a second engine: ran stays
        // empty while submitPushData still gets its one call.
        assertEquals(emptyList<List<String>?>(), ran)
    }

    @Test
    fun backgroundEngineRunsHostConnectMain() {
        DartExecutor.dartPrograms["hostConnectMain"] = { _, args -> ran += args }
        FlutterHelper.createBackgroundFlutterEngine(app)
        assertEquals(listOf(listOf("background_service")), ran)
    }
}
