/*
 * Persists widget state in one private SharedPreferences file. Each configured widget id is listed
 * in the widgets set. Its config keys are stored as a string set under the id itself, and each
 * value is stored under id-key. The current user and team sit under userId and teamId. Configuring
 * a widget rewrites all of its entries and then broadcasts a redraw.
 */
package co.norlarel.clickup.widgets

import android.content.Context

class WidgetPreferences(private val context: Context) {
    private var preferences = context.getSharedPreferences(
        "widget_preferences",
        Context.MODE_PRIVATE
    )

    fun setCurrentUser(user: String?) {
        val editor = preferences.edit()
        editor.putString("userId", user)
        editor.commit()
    }

    fun getCurrentUser() = preferences.getString("userId", null)

    fun setCurrentTeam(team: String?) {
        val editor = preferences.edit()
        editor.putString("teamId", team)
        editor.commit()
    }

    fun setLarge(large: Boolean, widgetId: Int) {
        val editor = preferences.edit()
        editor.putString("$widgetId-large", large.toString())
        // The key set is copied before adding, since sets returned by SharedPreferences must not
        // be modified. Adding large lets getWidgetConfig return the new entry.
        val set = preferences.getStringSet(
            widgetId.toString(),
            setOf()
        )
            ?.toMutableSet() ?: mutableSetOf()
        set.add("large")
        editor.putStringSet(widgetId.toString(), set)
        editor.commit()
    }

    fun getCurrentTeam() = preferences.getString("teamId", null)

    fun configureWidget(config: Map<String, String>) {
        val widgetId = config["widgetId"]!!
        // Clearing first drops keys that are absent from the new config. The apply in removeWidget
        // updates memory at once, so the reads below already see the removal.
        removeWidget(widgetId)
        val set = preferences.getStringSet("widgets", setOf())!!.toMutableSet()
        set.add(widgetId)
        val editor = preferences.edit()
        editor.putStringSet("widgets", set)

        editor.putStringSet(
            widgetId,
            config.keys
        )

        for ((key, value) in config) {
            editor.putString("$widgetId-$key", value)
        }
        editor.commit()

        // widgetType holds an ordinal string: 0 gives Inbox, and any other value throws.
        val widgetType = WidgetType.values()[config["widgetType"]!!.toInt()]
        updateWidgets(
            context,
            widgetId.toInt(),
            widgetType
        )
    }

    fun updateWidgetConfig(config: Map<String, String>) {
        val widgetId = config["widgetId"]!!
        val baseConfig: HashMap<String, String> = getWidgetConfig(widgetId) ?: HashMap()
        // New values win. For example, stored {teamId: a, items: []} merged with {widgetId: 5,
        // items: [x]} keeps teamId a and takes the new items.
        baseConfig.putAll(config)
        configureWidget(baseConfig)
    }

    fun getWidgetConfig(widgetId: String): HashMap<String, String>? {
        // Null means the widget was never configured; keys whose value is missing are skipped.
        val keys = preferences.getStringSet(widgetId, null) ?: return null
        val values = HashMap<String, String>()
        for (key in keys) {
            values[key] = preferences.getString("$widgetId-$key", null) ?: continue
        }

        return values
    }

    fun removeWidget(widgetId: String) {
        val set = preferences.getStringSet("widgets", setOf())!!.toMutableSet()
        set.remove(widgetId)
        val configIds = preferences.getStringSet(widgetId, null) ?: return
        val editor = preferences.edit()
        editor.remove(widgetId)
        for (configId in configIds) {
            editor.remove("$widgetId-$configId")
        }
        editor.putStringSet("widgets", set)
        editor.apply()
    }

    fun getWidgetIds() = preferences.getStringSet("widgets", setOf())!!.map { it.toInt() }.toList()
}
