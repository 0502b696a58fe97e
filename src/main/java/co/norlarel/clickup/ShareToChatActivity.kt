package co.norlarel.clickup

/**
 * The share target for text: hands it on to MainActivity under the name shareToChat.
 */
class ShareToChatActivity : ShortcutActivity("shareToChat")
