package co.norlarel.clickup

import android.content.Context

/** Reads the values that the Flutter side stores for the signed-in session, such as "userId". */
class SecureStorage(context: Context) {
    private val preferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)
}
