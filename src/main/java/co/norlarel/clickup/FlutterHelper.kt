/*
 * Holds the activity's shared Flutter engine and a Dart API object made on first use. It uses them
 * to fetch images from URLs that may need signing first. Calls into Dart go through api, which
 * runs the action on the main thread; when called from another thread, it blocks that thread until
 * the action calls onDone. fetchBitmap passes a URL to secureUrl, which decides whether sign asks
 * Dart for a secured URL, and the result is then downloaded over HTTP and decoded.
 */
package co.norlarel.clickup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

import unnamed.AbstractFlutterApi

object FlutterHelper {

    private val tag = "FlutterHelper"

    /**
     * Set by the activity when its engine is configured; isAppActive treats any non-null value as
     * the app running.
     */
    var engine: FlutterEngine? = null

    /**
     * Starts a separate engine that runs Dart's hostConnectMain with "background_service" as its
     * argument; the engine is returned, not stored in engine.
     */
    fun createBackgroundFlutterEngine(context: Context): FlutterEngine {
        val engine = FlutterEngine(context)
        val flutterLoader = FlutterInjector.instance().flutterLoader()
        val initialRoute = "background_service"
        val dartEntrypoint = DartExecutor.DartEntrypoint(
            flutterLoader.findAppBundlePath(),
            "hostConnectMain"
        )
        engine.dartExecutor.executeDartEntrypoint(
            dartEntrypoint,
            listOf(initialRoute)
        )
        return engine
    }

    fun isAppActive(): Boolean {
        return try {
            engine != null
        } catch (e: Exception) {
            Log.d(tag, "Error checking app active state: ${e.message}")
            false
        }
    }

    /**
     * Built once by initializeApi and reused; it stays bound to the engine it was created with.
     */
    var api: AbstractFlutterApi? = null

    private fun initializeApi(context: Context, initialRoute: String) {
        // Falls back to a new engine without storing it as the shared one
        val engine = FlutterHelper.engine ?: FlutterEngine(context).apply {
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            val dartEntrypoint = DartExecutor.DartEntrypoint(
                flutterLoader.findAppBundlePath(),
                "hostConnectMain"
            )
            dartExecutor.executeDartEntrypoint(
                dartEntrypoint,
                listOf(initialRoute)
            )
        }
        api = AbstractFlutterApi(engine.dartExecutor.binaryMessenger)
    }

    private fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    // Runs the action on the main thread and blocks until it calls onDone.
    private fun runOnMainThreadSync(action: (onDone: () -> Unit) -> Unit) {
        // On the main thread the action gets a no-op onDone, so this returns as soon as the action
        // returns, even if its callback is still pending.
        if (isMainThread()) {
            action {}
        } else {

            // The posted action must call onDone, or the await below keeps the calling thread
            // blocked.
            val latch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                action {
                    latch.countDown()
                }
            }
            latch.await()
        }
    }

    fun api(
        context: Context,
        initialRoute: String = "push extension",
        action: (api: AbstractFlutterApi?, onDone: () -> Unit) -> Unit,
    ) = runOnMainThreadSync {
        if (api == null)
            initializeApi(context, initialRoute)
        action(api, it)
    }

    /**
     * Returns Dart's response when it is non-empty, otherwise url unchanged; trySigned is read
     * only after api returns.
     */
    private fun sign(
        url: String,
        context: Context,
        teamId: Long?,
    ): String {
        var trySigned = url
        api(context) { flutterApi, onDone ->
            flutterApi?.secureUrl(teamId, url) { response ->
                if (!response.isNullOrEmpty()) {
                    Log.d(tag, "Secured URL")
                    trySigned = response
                } else {
                    Log.d(tag, "Failed to secure URL")
                }
                onDone()
            }
        }
        return trySigned
    }

    private fun String.secureUrl(
        context: Context,
        teamId: Long?,
    ) = when {
        startsWith("https://t") -> {
            sign(this, context, teamId)
        }
        startsWith("https://u") -> {
            sign(this, context, null)
        }
        else -> {
            this
        }
    }

    /**
     * Returns null for a null URL or for any failure in signing, connecting or decoding; the
     * stream is closed in finally either way.
     */
    fun fetchBitmap(
        context: Context,
        teamId: Long?,
        userProfilePicture: String?,
    ): Bitmap? {
        var inStream: InputStream? = null
        try {
            userProfilePicture ?: return null
            val signedProfilePicture =
                userProfilePicture.secureUrl(context, teamId)
            inStream = (URL(signedProfilePicture).openConnection() as HttpURLConnection).run {
                doInput = true
                connect()
                getInputStream()
            }
            return BitmapFactory.decodeStream(inStream)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            inStream?.close()
        }
        return null

    }
}
