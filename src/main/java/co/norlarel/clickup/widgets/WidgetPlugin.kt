/*
 * Bridges the Flutter side and the home-screen widgets over the clickup/widget method channel.
 * Dart calls store the current user and team, save widget configs and request refreshes.
 * handleIntent catches activity intents carrying a widget id and, for inbox widgets, configures
 * the widget at once from the stored user and team. The pending setup type and id are kept in
 * fields until Dart polls needsWidgetSetup. Refreshes run as WidgetUpdater work, once on demand
 * and periodically from the time an activity attaches.
 */
package co.norlarel.clickup.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Toast

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import co.norlarel.clickup.FlutterIntentPlugin
import co.norlarel.clickup.R

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.TimeUnit

class WidgetPlugin : FlutterIntentPlugin() {
    /**
     * Set while an activity is bound; configuring, refreshing and handleIntent use it, and refresh
     * requests are dropped while it is null.
     */
    var attachedActivity: Activity? = null
    lateinit var widgetPreferences: WidgetPreferences
    lateinit var widgetChannel: MethodChannel
    /**
     * This is the pending setup request recorded by handleIntent. needsWidgetSetup reports it once
     * and then clears the type, while the id is left as it was.
     */
    var widgetSetupType: WidgetType? = null
    var widgetSetupId: Int? = null

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Configuration changes detach and reattach through the normal paths, so the activity
     * reference is cleared and then set again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        widgetPreferences = WidgetPreferences(context)
        widgetChannel = MethodChannel(binding.binaryMessenger, "clickup/widget")
        widgetChannel.setMethodCallHandler { call, result ->
            when(call.method) {
                "configureWidget" -> {
                    widgetSetupType = null
                    val config = call.arguments<Map<String, String>>()
                    // The reply goes out before configuring, since configuring may finish the
                    // attached activity.
                    result.success(null)
                    // The arguments must be a map holding widgetId and a numeric widgetType; a
                    // null map throws here.
                    configureWidget(config!!)
                }
                "updateWidgets" -> {
                    updateWidgets()
                    result.success(null)
                }
                "needsWidgetSetup" -> {
                    // The type is sent as its ordinal, or as null when no setup is pending.
                    result.success(mapOf(
                        "widgetType" to widgetSetupType?.ordinal,
                        "widgetId" to widgetSetupId
                    ))
                    widgetSetupType = null
                }
                "setCurrentTeam" -> {
                    widgetPreferences.setCurrentTeam(call.arguments as String?)
                    result.success(null)
                }
                "setCurrentUser" -> {
                    widgetPreferences.setCurrentUser(call.arguments as String?)
                    result.success(null)
                }
            }
        }
    }


    private fun configureWidget(config: Map<String, String>) {
        widgetPreferences.configureWidget(config)

        // Marks the attached activity's result as OK and closes it; with no activity attached, the
        // config is still stored.
        attachedActivity?.setResult(Activity.RESULT_OK)
        attachedActivity?.finish()
    }

    override fun handleIntent(intent: Intent): Boolean {
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            val widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            val appWidgetManager = AppWidgetManager.getInstance(attachedActivity)
            // Only a provider whose short class name matches the inbox provider is handled, but
            // the method returns true for any intent that carries a widget id.
            when(appWidgetManager.getAppWidgetInfo(widgetId)?.provider?.shortClassName) {
                ".widgets.InboxWidgetProvider" -> {
                    widgetSetupType = WidgetType.Inbox
                    widgetSetupId = widgetId
                    val team = widgetPreferences.getCurrentTeam()
                    val user = widgetPreferences.getCurrentUser()
                    // A stored user and a stored team are both needed for the config. If either is
                    // missing, a toast is shown, the activity closes and the widget stays
                    // unconfigured.
                    if (user == null || team == null) {
                        Toast.makeText(
                            attachedActivity,
                            R.string.login_to_create_widget,
                            Toast.LENGTH_SHORT
                        ).show()
                        attachedActivity!!.finish()
                    } else {
                        // The config starts with an empty items list, and a one-time WidgetUpdater
                        // run is enqueued right after it is saved.
                        configureWidget(
                            mapOf(
                                "widgetId" to widgetId.toString(),
                                "widgetType" to WidgetType.Inbox.ordinal.toString(),
                                "userId" to user,
                                "teamId" to team,
                                "items" to "[]"
                            )
                        )
                        WorkManager.getInstance(attachedActivity!!).enqueue(
                            OneTimeWorkRequest.Builder(WidgetUpdater::class.java)
                                .build()
                        )
                    }
                }
            }
            return true
        } else {
            return false
        }
    }


    fun updateWidgets() {
        attachedActivity?.let {
            WorkManager.getInstance(it).enqueue(
                OneTimeWorkRequest.Builder(WidgetUpdater::class.java)
                    .build()
            )
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        attachedActivity = binding.activity

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and each
        // run waits for a network connection.
        val workRequest = PeriodicWorkRequest.Builder(
            WidgetUpdater::class.java,
            15,
            TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()

        // The unique name with REPLACE means each attach, including one after a configuration
        // change, swaps the existing schedule for this one instead of adding a second.
        WorkManager.getInstance(binding.activity)
            .enqueueUniquePeriodicWork("updateWidgets", ExistingPeriodicWorkPolicy.REPLACE, workRequest)

        super.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        attachedActivity = null
    }
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}
