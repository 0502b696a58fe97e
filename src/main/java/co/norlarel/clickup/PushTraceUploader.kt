/*
 * Uploads stored push traces in the background once a day. schedule registers a single named
 * periodic job, and each run asks Dart, through FlutterHelper's blocking api call, to submit the
 * push data.
 */
package co.norlarel.clickup

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

private val tag = "PushTraceUploader"

class PushTraceUploader(
    val context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .build()
            // Runs every 24 hours, starting one hour after scheduling, and only while a network
            // connection is up.
            val workRequest = PeriodicWorkRequest
                .Builder(PushTraceUploader::class.java, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.HOURS)
                .build()
            // REPLACE under the fixed tag means each schedule call, made on every engine setup,
            // swaps the old job for a new one, so its timing restarts.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                tag,
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest
            )
        }
    }

    override fun doWork(): Result {
        Log.d(tag, "$tag 🟠 doWork")
        return try {
            val initialRoute = "bg task"
            // Runs on the worker thread, so api blocks until Dart calls back; success is reported
            // even when flutterApi is null.
            FlutterHelper.api(context, initialRoute) { flutterApi, onDone ->
                flutterApi?.submitPushData(initialRoute) {
                    onDone()
                }
            }
            Log.d(tag, "$tag 🟢 doWork")
            Result.success()
        } catch (exception: Exception) {
            Log.d(tag, "$tag 🔴 doWork $exception")
            Result.failure()
        }
    }
}
