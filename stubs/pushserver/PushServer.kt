// Stand-in for the push server and FCM's delivery (neither can be had here): it hands a push's data
// to a FirebaseMessagingService as FCM does, in the intent that handleIntent receives.
package pushserver

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService

object PushServer {
    private var sent = 0L

    /** Delivers one push; FCM's message id and send time come first, so the data may name its own. */
    fun deliver(service: FirebaseMessagingService, vararg data: Pair<String, String>): Intent {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "0:${++sent}")
            .putExtra("google.sent_time", System.currentTimeMillis())
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        service.handleIntent(intent)
        return intent
    }
}
