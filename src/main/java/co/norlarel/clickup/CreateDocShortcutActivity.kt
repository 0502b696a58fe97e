package co.norlarel.clickup

/**
 * Differs from the other shortcut activities only in the name createDoc.
 */
class CreateDocShortcutActivity : ShortcutActivity("createDoc")
