package co.norlarel.clickup

import org.json.JSONObject

/**
 * A person or place drawn as an avatar: the fetched picture at url, or else the initials on color.
 */
class User(
    val name: String?,
    val color: String? = null,
    val id: String? = null,
    val url: String? = null,
) {
    /** Reads "id", "name", "url" and "color"; a missing or null key gives null. */
    constructor(json: JSONObject) : this(
        json.stringOrNull("name"),
        json.stringOrNull("color"),
        json.stringOrNull("id"),
        json.stringOrNull("url"),
    )

    /** The first letters of the first two words, for example "AL" for "Ann Lee". */
    val initials: String?
        get() = name?.split(" ")?.filter { it.isNotBlank() }?.take(2)
            ?.joinToString("") { it.take(1) }?.uppercase()?.ifEmpty { null }

    /** Everything the avatar is drawn from, so a changed picture, name or color gets a new cache entry. */
    val key: String
        get() = listOf(url, name, color).joinToString("|")
}

private fun JSONObject.stringOrNull(key: String) = if (isNull(key)) null else getString(key)
