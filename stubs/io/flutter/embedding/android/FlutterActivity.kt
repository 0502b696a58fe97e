// Stand-in for Flutter's embedding (not served by any registry): only the members the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Creates its engine, lets the subclass configure it, then attaches the engine's plugins to this
 * activity and hands them each new intent.
 */
open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val flutterEngine = FlutterEngine(this)
        engine = flutterEngine
        configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        engine?.plugins?.onNewIntent(intent)
    }
}
