package co.norlarel.clickup

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import org.json.JSONObject
import java.util.UUID

/** The bundle's extras as a JSON object string. */
fun bundleToJson(bundle: Bundle): String {
    val json = JSONObject()
    for (key in bundle.keySet()) {
        @Suppress("DEPRECATION")
        json.put(key, JSONObject.wrap(bundle.get(key)))
    }
    return json.toString()
}

fun getUUIDString(): String = UUID.randomUUID().toString()

/** A random UUID in a debuggable build, null otherwise. */
fun Context.getDebugUUID(): String? =
    if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) getUUIDString() else null
