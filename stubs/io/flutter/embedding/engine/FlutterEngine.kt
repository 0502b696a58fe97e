// Stand-in for Flutter's embedding (not served by any registry): only the members the app calls.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** An engine without a Dart VM: its messenger joins native channels to the stand-in Dart side. */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger))

    fun destroy() = plugins.removeAll()

    class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val added = mutableListOf<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        // Here a second plugin of a class already added is added and attached again, unlike
        // Flutter, which logs a warning and skips it.
        fun add(plugin: FlutterPlugin) {
            added += plugin
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun has(pluginClass: Class<out FlutterPlugin>) = added.any { pluginClass.isInstance(it) }

        fun removeAll() {
            added.forEach {
                if (activityBinding != null) (it as? ActivityAware)?.onDetachedFromActivity()
                it.onDetachedFromEngine(binding)
            }
            added.clear()
        }

        internal fun attachToActivity(activity: Activity) {
            val activityBinding = ActivityPluginBinding(activity)
            this.activityBinding = activityBinding
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(activityBinding) }
        }

        internal fun onNewIntent(intent: Intent) = activityBinding?.onNewIntent(intent)
    }
}
