/*
 * Helpers shared by the widget code. One turns a widget's option bundle into the width and height
 * used to choose layouts; the other asks the inbox provider to redraw a single widget.
 */
package co.norlarel.clickup.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle

fun getWidgetMaxSize(context: Context, options: Bundle): Pair<Int, Int> {
    val maxWidth: Int
    val maxHeight: Int

    // In portrait, the narrower width bound and the taller height bound are used; otherwise, the
    // wider width and the shorter height. A missing option reads as 0, which getViews treats as
    // compact and narrow.
    if (
        context.resources.configuration.orientation ==
        Configuration.ORIENTATION_PORTRAIT ||
        context.resources.configuration.orientation ==
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
    ) {
        maxWidth = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
        )
        maxHeight = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
        )
    } else {
        maxWidth = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
        )
        maxHeight = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
        )
    }

    return Pair(maxWidth, maxHeight)

}

fun updateWidgets(context: Context, widgetId: Int, widgetType: WidgetType) {
    when(widgetType) {
        WidgetType.Inbox -> {
            val provider = ComponentName(context, InboxWidgetProvider::class.java)
            // An explicit broadcast with the update action reaches the provider's onUpdate with
            // just this one id.
            val broadcast = Intent().apply {
                component = provider
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            }
            context.sendBroadcast(broadcast)
        }
    }
}
