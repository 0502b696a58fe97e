// Stand-in for Flutter's embedding (not served by any registry): only the members the app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * One messenger for both sides: a message goes to the handler registered under its channel name,
 * and with none registered the reply is null, as the real engine answers when no Dart listener
 * exists. Running an entrypoint runs the stand-in Dart program registered under its name.
 */
class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this
    private val handlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val handler = handlers[channel]
        if (handler == null) callback?.reply(null) else handler.onMessage(message) { callback?.reply(it) }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>? = null) {
        dartPrograms[dartEntrypoint.dartEntrypointFunctionName]?.invoke(this, dartEntrypointArgs)
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    companion object {
        /** The stand-in Dart side: a program per entrypoint name, given the engine's messenger and arguments. */
        val dartPrograms = ConcurrentHashMap<String, (DartExecutor, List<String>?) -> Unit>()
    }
}
