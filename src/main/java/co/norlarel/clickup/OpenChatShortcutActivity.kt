/*
 * Shortcut activity that only passes the action name "openChat" to ShortcutActivity.
 */
package co.norlarel.clickup

class OpenChatShortcutActivity : ShortcutActivity("openChat")
