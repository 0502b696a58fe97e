/*
 * Base for plugins that react to activity intents: once attached, the subclass's handleIntent
 * receives the launch intent and then each new intent.
 */
package co.norlarel.clickup

import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

abstract class FlutterIntentPlugin : FlutterPlugin, ActivityAware {

    abstract fun handleIntent(intent: Intent): Boolean

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        handleIntent(binding.activity.intent)
        binding.addOnNewIntentListener(::handleIntent)
    }
}
