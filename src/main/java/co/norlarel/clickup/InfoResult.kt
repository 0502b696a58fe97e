/*
 * Holds a team id, a parent id, a task flag and an optional comment id.
 */
package co.norlarel.clickup

internal data class InfoResult(
    val teamId: String,
    val parentId: String,
    val task: Boolean,
    val commentId: String?
)
