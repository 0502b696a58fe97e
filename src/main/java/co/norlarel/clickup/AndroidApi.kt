/*
 * Implements AbstractAndroidApi for an Activity: feature toggles enable or disable activity
 * components through the package manager, push clearing is handed to PushUtils, and minimizing
 * moves the activity's task to the back.
 */
package co.norlarel.clickup

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import unnamed.AbstractAndroidApi
import kotlin.reflect.KClass

class AndroidApi(private val context: Activity) : AbstractAndroidApi {

    private val TAG = "MainActivity"

    /**
     * An explicit enabled or disabled state overrides the manifest default until it is changed
     * again, and DONT_KILL_APP keeps the running process alive across the change.
     */
    private fun <T: Any> set(kclass: KClass<T>, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, kclass.java),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    override fun setChat(enabled: Boolean) {
        set(ShareToChatActivity::class, enabled)
        set(OpenChatShortcutActivity::class, enabled)
    }

    override fun setCreateDoc(enabled: Boolean) {
        set(CreateDocShortcutActivity::class, enabled)
    }

    override fun clearPush(commentIds: List<String>) {
        PushUtils.clearPush(context, commentIds)
    }

    override fun clearAllPushes() {
        PushUtils.clearAllPushes(context)
    }

    override fun minimizeApp() {
        context.moveTaskToBack(true)
    }
}
