/*
 * Draws the inbox home-screen widget. onUpdate reads each widget's stored config from
 * WidgetPreferences, skips ids that have none, measures the widget and passes both to getViews.
 * getViews picks a layout, attaches the list adapter service and wires the click intents. While
 * doing so it writes the chosen size back into the config through setLarge. A resize runs the same
 * path for one widget, and deleting widgets erases their stored config.
 */
package co.norlarel.clickup.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import co.norlarel.clickup.MainActivity
import co.norlarel.clickup.R

import java.util.Random
import java.util.UUID

class InboxWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        for (widgetId in appWidgetIds) {
            // Widgets without a stored key set give null here and are left unchanged, so nothing
            // is drawn until a config has been written for that id.
            val config = WidgetPreferences(context).getWidgetConfig(widgetId.toString()) ?: continue

            val options = appWidgetManager.getAppWidgetOptions(widgetId)
            val size = getWidgetMaxSize(context, options)
            val maxWidth = size.first
            val maxHeight = size.second
            val views = getViews(context, widgetId, config, maxWidth, maxHeight)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize changes the size bounds, so the widget is redrawn at once through the same
        // path, which may switch it between the compact and expanded layouts.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    private fun getViews(
        context: Context,
        widgetId: Int,
        config: Map<String, String>,
        maxWidth: Int,
        maxHeight: Int
    ): RemoteViews {
        // The comparison is strictly greater: a max height of 300 gives the expanded layout, while
        // 250 keeps the compact one. The login layout wins over both whenever loggedIn is not
        // exactly the string true.
        val large = maxHeight > 250
        val loggedIn = config["loggedIn"] == "true"
        val views = if (!loggedIn) {
            RemoteViews(context.packageName, R.layout.inbox_widget_login)
        } else if (large) {
            RemoteViews(context.packageName, R.layout.inbox_widget_expanded)
        } else {
            RemoteViews(context.packageName, R.layout.inbox_widget)
        }

        // Stores the size choice as a config entry, which also adds large to the widget's key set.
        WidgetPreferences(context).setLarge(large, widgetId)

        val serviceIntent = Intent(context, InboxWidgetService::class.java)
        serviceIntent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId
        )
        serviceIntent.putExtra(
            "expanded", large
        )
        // The random action, plus a data URI built from the intent itself, make this intent
        // unequal under Intent.filterEquals to those of other widgets and earlier updates. Without
        // that, the host could reuse an adapter bound to a different widget or size.
        serviceIntent.action = UUID.randomUUID().toString()
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(
            R.id.items,
            serviceIntent
        )
        // The status container stays visible whenever the list has no rows.
        views.setEmptyView(R.id.items, R.id.status_container)

        // The row template must be mutable so that each row's fill-in intent can add its own data
        // to it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        val itemIntent = Intent(Intent.ACTION_VIEW)
        itemIntent.setPackage(context.packageName)
        val item = PendingIntent.getActivity(
            context,
            Random().nextInt(),
            itemIntent,
            flags
        )
        views.setPendingIntentTemplate(R.id.items, item)

        // A signed-out widget gets only a login button, which opens the app to switch to the
        // widget's stored team. It returns before the add buttons are wired.
        if (!loggedIn) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("shareAction", "changeWorkspace")
            intent.putExtra("shareText", config["teamId"])
            val newTaskPending = PendingIntent.getActivity(
                context,
                Random().nextInt(),
                intent,
                flags,
            )
            views.setOnClickPendingIntent(R.id.login, newTaskPending)
            return views
        }

        if (large) {
            val random = Random()

            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("shareAction", "createTask")
            // The task and reminder intents differ only in extras, which PendingIntent matching
            // ignores. Distinct request codes keep FLAG_UPDATE_CURRENT from making both buttons
            // share one intent.
            val newTaskPending = PendingIntent.getActivity(
                context,
                random.nextInt(),
                intent,
                flags,
            )
            views.setOnClickPendingIntent(R.id.add_task, newTaskPending)

            val intent2 = Intent(context, MainActivity::class.java)
            intent2.putExtra("shareAction", "createReminder")
            val newReminderPending = PendingIntent.getActivity(
                context,
                random.nextInt(),
                intent2,
                flags,
            )
            views.setOnClickPendingIntent(R.id.add_reminder, newReminderPending)

            // Below a width of 230, for example 200, both icons are gone; at 230 or more they are
            // shown.
            views.setViewVisibility(R.id.add_task_icon, if (maxWidth < 230) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.add_reminder_icon, if (maxWidth < 230) View.GONE else View.VISIBLE)
        }

        return views
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        val prefs = WidgetPreferences(context)
        // Removes each deleted widget's key set and values, so a reused id starts without stale
        // config.
        for (widgetId in appWidgetIds) {
            prefs.removeWidget(widgetId.toString())
        }
    }
}
