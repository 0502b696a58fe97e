package co.norlarel.clickup.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import co.norlarel.clickup.R
import org.json.JSONArray

/**
 * Lists an inbox widget's items from its stored config: "items" is a JSON array of objects with
 * a "title" and a "url".
 */
class InboxWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        ItemsFactory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

    private class ItemsFactory(private val context: Context, private val widgetId: Int) : RemoteViewsFactory {
        private var items = JSONArray()

        override fun onCreate() {}

        override fun onDataSetChanged() {
            items = JSONArray(WidgetPreferences(context).getWidgetConfig(widgetId.toString())?.get("items") ?: "[]")
        }

        override fun onDestroy() {}

        override fun getCount() = items.length()

        /** Each row's fill-in intent gives the provider's ACTION_VIEW template the item's url. */
        override fun getViewAt(position: Int): RemoteViews {
            val item = items.getJSONObject(position)
            return RemoteViews(context.packageName, R.layout.inbox_widget_item).apply {
                setTextViewText(R.id.title, item.optString("title"))
                setOnClickFillInIntent(R.id.title, Intent().setData(Uri.parse(item.optString("url"))))
            }
        }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount() = 1

        override fun getItemId(position: Int) = position.toLong()

        override fun hasStableIds() = false
    }
}
