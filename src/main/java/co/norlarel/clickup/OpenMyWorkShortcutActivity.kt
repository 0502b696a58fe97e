/*
 * Shortcut activity that only passes the action name "openMyWork" to ShortcutActivity.
 */
package co.norlarel.clickup

class OpenMyWorkShortcutActivity : ShortcutActivity("openMyWork")
