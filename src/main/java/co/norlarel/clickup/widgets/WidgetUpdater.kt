/*
 * Runs a background WorkManager job that starts a headless Flutter engine, launches the Dart
 * entrypoint "widgetUpdate" and answers its calls on the "clickup/updateWidgets" channel from
 * WidgetPreferences. Engine setup happens on the main looper while the worker thread waits on a
 * one-count latch that only the "finished" call releases. The engine is destroyed on the main
 * looper after success, timeout or an exception.
 */
package co.norlarel.clickup.widgets

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WidgetUpdater(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    private val tag = "WidgetUpdater"

    // Runs the Dart entrypoint in a headless engine and blocks until Dart reports "finished", or
    // for a minute at most.
    override fun doWork(): Result {
        Log.d(tag, "$tag  \uD83D\uDFE0 doWork")
        val latch = CountDownLatch(1)
        // Set inside the posted block and read again in the cleanup post, both on the main thread.
        var engine: FlutterEngine? = null
        try {
            // Engine creation, channel setup and Dart execution all run on the main looper; this
            // thread only posts and then waits.
            Handler(context.mainLooper).post {
                engine = FlutterEngine(context)

                val widgetPrefs = WidgetPreferences(context);

                val methodChannel =
                    MethodChannel(engine!!.dartExecutor.binaryMessenger, "clickup/updateWidgets")
                methodChannel.setMethodCallHandler { call, result ->
                    when (call.method) {
                        "getWidgets" -> {
                            val widgetIds = widgetPrefs.getWidgetIds();
                            // Looks up each stored id by its string form, so the reply lists
                            // configs in the order getWidgetIds returns.
                            val widgetConfigs =
                                widgetIds.map { widgetPrefs.getWidgetConfig(it.toString()) };
                            result.success(widgetConfigs)
                        }

                        "updateWidgetConfig" -> {
                            // Dart must pass a string-to-string map here.
                            val widgetConfig = call.arguments<Map<String, String>>()!!;
                            widgetPrefs.updateWidgetConfig(widgetConfig);
                            result.success(null);
                        }

                        "getCurrentUser" -> {
                            val user = widgetPrefs.getCurrentUser();
                            result.success(user);
                        }

                        "finished" -> {
                            result.success(null)
                            // Called after replying, so Dart gets its answer before the awaiting
                            // worker resumes and returns success.
                            latch.countDown()
                        }
                    }
                }

                engine?.dartExecutor?.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(
                        context.packageResourcePath,
                        "widgetUpdate"
                    )
                )
            }
            // Blocks this worker until Dart calls "finished", so success is returned only after
            // Dart has finished; a Dart side that ends or fails without it fails the work.
            if (!latch.await(1, TimeUnit.MINUTES)) return Result.failure()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(tag, "Error during widget update", e)
            return Result.failure()
        } finally {
            // Same looper as the setup post, so destroy runs after creation even when the wait
            // timed out.
            Handler(context.mainLooper).post {
                engine?.destroy()
            }
        }
        Log.d(tag, "$tag \uD83D\uDFE2 doWork")
        return Result.success()
    }
}
