/*
 * Exposes five host-side operations to Dart by binding each one to its own BasicMessageChannel on
 * the given BinaryMessenger. setUp registers one handler per method. Each handler unpacks the
 * positional argument list, calls the matching method on the implementation, and replies with a
 * one-element list. That element is null on success, or whatever wrapError builds from a thrown
 * Throwable. Passing null to setUp unregisters all five handlers instead. So setUp with an
 * implementation must run before Dart calls arrive, and again with null when that implementation
 * goes away.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

@Suppress("UNCHECKED_CAST")
interface AbstractAndroidApi {
    fun setChat(enabled: Boolean)
    fun setCreateDoc(enabled: Boolean)
    fun clearPush(commentIds: List<String>)
    fun clearAllPushes()
    fun minimizeApp()

    companion object {
        /** The codec used by AbstractAndroidApi. */
        val codec: MessageCodec<Any?> by lazy {
            StandardMessageCodec()
        }

        /** Sets up an instance of `AbstractAndroidApi` to handle messages through the `binaryMessenger`. */
        fun setUp(binaryMessenger: BinaryMessenger, api: AbstractAndroidApi?) {
            // Each run block scopes one channel. Its name must match the name the Dart side sends
            // on exactly, or the message is never routed to this handler.
            run {
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.clickup.AbstractAndroidApi.setChat",
                    codec
                )
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val enabledArg = args[0] as Boolean
                        // A null element marks success. Any Throwable, including Error subclasses,
                        // is caught and turned into the reply element by wrapError.
                        val wrapped = listOf<Any?>(
                            try {
                                api.setChat(enabledArg)
                                null
                            } catch (exception: Throwable) {
                                wrapError(exception)
                            }
                        )
                        reply.reply(wrapped)
                    }
                } else {
                    // Clearing the handler lets setUp(messenger, null) detach a previously
                    // registered implementation from this channel.
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.clickup.AbstractAndroidApi.setCreateDoc",
                    codec
                )
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        val enabledArg = args[0] as Boolean
                        val wrapped = listOf<Any?>(
                            try {
                                api.setCreateDoc(enabledArg)
                                null
                            } catch (exception: Throwable) {
                                wrapError(exception)
                            }
                        )
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.clickup.AbstractAndroidApi.clearPush",
                    codec
                )
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        // The cast to List<String> is unchecked because of type erasure. A
                        // non-String element only fails when clearPush reads it, which happens
                        // inside the try.
                        val commentIdsArg = args[0] as List<String>
                        val wrapped = listOf<Any?>(
                            try {
                                api.clearPush(commentIdsArg)
                                null
                            } catch (exception: Throwable) {
                                wrapError(exception)
                            }
                        )
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.clickup.AbstractAndroidApi.clearAllPushes",
                    codec
                )
                if (api != null) {
                    // No arguments are read and the incoming message is ignored, so any payload,
                    // including null, triggers clearAllPushes.
                    channel.setMessageHandler { _, reply ->
                        val wrapped = listOf<Any?>(
                            try {
                                api.clearAllPushes()
                                null
                            } catch (exception: Throwable) {
                                wrapError(exception)
                            }
                        )
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.clickup.AbstractAndroidApi.minimizeApp",
                    codec
                )
                if (api != null) {
                    channel.setMessageHandler { _, reply ->
                        val wrapped = listOf<Any?>(
                            try {
                                api.minimizeApp()
                                null
                            } catch (exception: Throwable) {
                                wrapError(exception)
                            }
                        )
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}
