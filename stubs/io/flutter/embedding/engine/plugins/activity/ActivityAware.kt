// Stand-in for Flutter's embedding (not served by any registry): only the members the app calls.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    private val newIntentListeners = mutableListOf<(Intent) -> Boolean>()

    fun addOnNewIntentListener(listener: (Intent) -> Boolean) {
        newIntentListeners += listener
    }

    /** Like the real binding, stops at the first listener that handles the intent. */
    internal fun onNewIntent(intent: Intent) = newIntentListeners.any { it(intent) }
}
