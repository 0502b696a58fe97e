/*
 * Lists the kinds of widget; ordinals travel as strings in stored configs.
 */
package co.norlarel.clickup.widgets

enum class WidgetType() {
    Inbox()
}
