/*
 * Exercises the inbox widget from three sides. First, the configure intent handled by
 * MainActivity: a signed-out user is refused, and the pending widget is offered to Dart through
 * needsWidgetSetup. Second, the provider's layouts for login state and size, with their click
 * intents. Third, the WidgetUpdater one-off run, in which a Dart widgetUpdate program reads the
 * widgets over "clickup/updateWidgets", writes new items and reports finished. Dart's calls go
 * through the engine's DartExecutor, whose send calls the registered handler directly. Widgets are
 * bound on Robolectric's AppWidgetManager shadow so that their drawn views can be read.
 */
package co.norlarel.clickup.widgets

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import co.norlarel.clickup.AppTest
import co.norlarel.clickup.FlutterHelper
import co.norlarel.clickup.MainActivity
import co.norlarel.clickup.R
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Jobs 15 to 17: the inbox widget, its setup through MainActivity and "clickup/widget", and its refresh worker. */
class WidgetTest : AppTest() {
    private val widgets get() = AppWidgetManager.getInstance(app)
    /**
     * Two items as JSON text. The refresh test expects this exact string to be stored, and expects
     * the list service to show both titles and their urls.
     */
    private val items = """[{"title":"Review PR","url":"https://x/1"},{"title":"Call Bo","url":"https://x/2"}]"""

    /**
     * Registers the id as an inbox widget with the shadow manager, so that updates for that id
     * produce views the test can read back.
     */
    private fun bind(id: Int) = shadowOf(widgets).addBoundWidget(id, AppWidgetProviderInfo().apply {
        provider = ComponentName(app, InboxWidgetProvider::class.java)
    })

    private fun configure(id: Int) = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    /** Dart calls a method on a channel and gets its result. */
    private fun BinaryMessenger.invoke(channel: String, method: String, arguments: Any? = null): Any? {
        // Set only if the handler replies before invokeMethod returns; otherwise invoke gives
        // null.
        var answer: Any? = null
        MethodChannel(this, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            // Turns any error or missing method into a test failure, named by the error code or
            // the method.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = throw AssertionError(errorCode)
            override fun notImplemented() = throw AssertionError(method)
        })
        return answer
    }

    /**
     * Calls the "clickup/widget" channel on whichever engine FlutterHelper holds at the time, as
     * Dart would.
     */
    private fun dart(method: String, arguments: Any? = null) =
        FlutterHelper.engine!!.dartExecutor.binaryMessenger.invoke("clickup/widget", method, arguments)

    @Test
    fun configureIntentStoresTheWidgetOnceSignedIn() {
        bind(42)
        val signedOut = Robolectric.buildActivity(MainActivity::class.java, configure(42)).setup()
        assertEquals(app.getString(R.string.login_to_create_widget), ShadowToast.getTextOfLatestToast())
        assertTrue(signedOut.get().isFinishing)
        assertNull(WidgetPreferences(app).getWidgetConfig("42"))
        // The widget still waits for setup. The first needsWidgetSetup call gives type 0 and id
        // 42, and a second call has no widgetType, so the pending setup is handed to Dart only
        // once.
        assertEquals(mapOf("widgetType" to 0, "widgetId" to 42), dart("needsWidgetSetup"))
        assertEquals(null, (dart("needsWidgetSetup") as Map<*, *>)["widgetType"])

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart("setCurrentUser", "u1")
        dart("setCurrentTeam", "5")
        // Once Dart has set user u1 and team 5, the same configure intent, delivered to the
        // running activity as a new intent, is accepted and stored.
        main.newIntent(configure(42))
        assertEquals(Activity.RESULT_OK, shadowOf(main.get()).resultCode)
        assertTrue(main.get().isFinishing)
        // The "large" key is removed before comparing, so its value is not checked here; items
        // start as an empty JSON array.
        assertEquals(mapOf("widgetId" to "42", "widgetType" to "0", "userId" to "u1", "teamId" to "5", "items" to "[]"),
            WidgetPreferences(app).getWidgetConfig("42")!! - "large")
    }

    @Test
    fun providerPicksTheLayoutForLoginAndSize() {
        bind(7)
        // Sets the widget's min width and max height, then stores a config for it. The test
        // expects storing to redraw the widget once the main looper idles.
        fun render(loggedIn: String, width: Int, height: Int): View {
            widgets.updateAppWidgetOptions(7, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
            })
            WidgetPreferences(app).configureWidget(mapOf("widgetId" to "7", "widgetType" to "0", "loggedIn" to loggedIn, "teamId" to "5"))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(widgets).getViewFor(7)!!
        }
        fun click(view: View, id: Int): Intent {
            view.findViewById<View>(id)!!.performClick()
            // The activity intent that the click started, taken from the shadow application.
            return shadowOf(app).nextStartedActivity
        }

        val login = render("false", 300, 300)
        // When logged out, the login button starts the app with shareAction "changeWorkspace" and
        // the team id as shareText.
        assertEquals(listOf("changeWorkspace", "5"), click(login, R.id.login).let { listOf(it.getStringExtra("shareAction"), it.getStringExtra("shareText")) })
        // A max height of 250 gives the compact layout, with neither add_task nor login, and 251
        // gives the expanded one, so the boundary lies between those two heights.
        val compact = render("true", 300, 250)
        assertTrue(compact.findViewById<View>(R.id.add_task) == null && compact.findViewById<View>(R.id.login) == null)
        val expanded = render("true", 300, 251)
        assertEquals(View.VISIBLE, expanded.findViewById<View>(R.id.add_task_icon)!!.visibility)
        assertEquals("createTask", click(expanded, R.id.add_task).getStringExtra("shareAction"))
        assertEquals("createReminder", click(expanded, R.id.add_reminder).getStringExtra("shareAction"))
        // At a min width of 229 both add icons are hidden, while a width of 300 showed them.
        val narrow = render("true", 229, 300)
        assertEquals(View.GONE, narrow.findViewById<View>(R.id.add_task_icon)!!.visibility)
        assertEquals(View.GONE, narrow.findViewById<View>(R.id.add_reminder_icon)!!.visibility)

        // Deleting the widget must also drop its stored config.
        InboxWidgetProvider().onDeleted(app, intArrayOf(7))
        assertNull(WidgetPreferences(app).getWidgetConfig("7"))
    }

    /** Waits up to the given seconds for the one-off run that updateWidgets enqueued, beside the periodic one, and gives its state. */
    private fun oneOffRun(seconds: Int): WorkInfo.State {
        // single fails unless there is exactly one run without periodicity info.
        fun run() = WorkManager.getInstance(app).getWorkInfosByTag(WidgetUpdater::class.java.name).get().single { it.periodicityInfo == null }
        val deadline = System.currentTimeMillis() + seconds * 1000
        // Idling the main looper lets anything posted to it run between checks; the loop stops at
        // the deadline even if the run never finishes.
        while (!run().state.isFinished && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        return run().state
    }

    @Test
    fun refreshWorkerFailsWhenDartNeverFinishes() {
        // This widgetUpdate program never calls finished, and the run is expected to fail within
        // the 70 seconds the test waits.
        DartExecutor.dartPrograms["widgetUpdate"] = { _, _ -> }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        dart("updateWidgets")
        assertEquals(WorkInfo.State.FAILED, oneOffRun(70))
    }

    @Test
    fun refreshWorkerLetsDartFillTheList() {
        bind(7)
        // The widget starts with no items, so any items read back later can only come from Dart's
        // updateWidgetConfig.
        WidgetPreferences(app).configureWidget(mapOf("widgetId" to "7", "widgetType" to "0", "loggedIn" to "true", "items" to "[]"))
        val seen = mutableListOf<Any?>()
        DartExecutor.dartPrograms["widgetUpdate"] = { executor, _ ->
            val dart = executor.binaryMessenger
            for (widget in dart.invoke("clickup/updateWidgets", "getWidgets") as List<*>) {
                // Records the user once per widget; after distinct, only u1 may remain, the user
                // set through clickup/widget.
                seen += dart.invoke("clickup/updateWidgets", "getCurrentUser")
                dart.invoke("clickup/updateWidgets", "updateWidgetConfig", mapOf("widgetId" to (widget as Map<*, *>)["widgetId"], "items" to items))
            }
            dart.invoke("clickup/updateWidgets", "finished")
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        dart("setCurrentUser", "u1")
        dart("updateWidgets")
        assertEquals(WorkInfo.State.SUCCEEDED, oneOffRun(10))
        assertEquals(listOf("u1"), seen.distinct())
        assertEquals(items, WidgetPreferences(app).getWidgetConfig("7")!!["items"])

        // The list service shows each stored item, and a row carries its url into the ACTION_VIEW template.
        val factory = Robolectric.buildService(InboxWidgetService::class.java).create().get()
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        factory.onDataSetChanged()
        // Without the collection-child flag, apply skips a row's fill-in intent; with it, the
        // intent is kept in the view's tag, which is read below.
        val rows = (0 until factory.count).map { factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, FrameLayout(app)) }
        assertEquals(listOf("Review PR", "Call Bo"), rows.map { (it as TextView).text.toString() })
        // The tag holds the row's click response, and its private mFillIntent field is read by
        // reflection.
        val fillIn = ReflectionHelpers.getField<Intent>(rows[1].getTag(com.android.internal.R.id.fillInIntent), "mFillIntent")
        assertEquals("https://x/2", fillIn.dataString)

        // Tapping the row sends the widget's template with that fill-in, which MainActivity takes.
        (shadowOf(widgets).getViewFor(7)!!.findViewById<View>(R.id.items)!!.tag as PendingIntent).send(app, 0, fillIn)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("https://x/2", opened.dataString)
        // Only MainActivity may resolve the opened intent, so no other activity of the app can
        // take it.
        assertEquals(listOf(MainActivity::class.java.name), app.packageManager.queryIntentActivities(opened, 0).map { it.activityInfo.name })
    }
}
