/*
 * Shortcut activity that only passes the action name "openInbox" to ShortcutActivity.
 */
package co.norlarel.clickup

class OpenInboxShortcutActivity : ShortcutActivity("openInbox")
