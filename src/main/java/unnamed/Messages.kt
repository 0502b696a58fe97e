package unnamed

import android.util.Log

/**
 * The error list that goes back to the Dart caller in place of a result: the error's class name,
 * its message, and its cause and stack trace as details.
 */
internal fun wrapError(exception: Throwable): List<Any?> {
    return listOf(
        exception.javaClass.simpleName,
        exception.message,
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
}

/** A place the user can pick (workspace, space, folder, list, task or chat), crossing as [id, name]. */
data class PGLocation(val id: String, val name: String) {
    fun toList(): List<Any?> = listOf(id, name)

    companion object {
        fun fromList(list: List<Any?>) = PGLocation(list[0] as String, list[1] as String)
    }
}

/** A url attached to a post, crossing as [url]. */
data class PGUrl(val url: String) {
    fun toList(): List<Any?> = listOf(url)

    companion object {
        fun fromList(list: List<Any?>) = PGUrl(list[0] as String)
    }
}
