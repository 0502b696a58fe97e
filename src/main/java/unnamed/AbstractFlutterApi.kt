/*
 * Lets host code call into Dart. Each method opens a BasicMessageChannel named after itself, sends
 * its arguments through AbstractFlutterApiCodec as a positional list (or null when there are
 * none), and hands the reply to its callback. The methods come in three shapes: notifications
 * whose callback takes no value and ignore the reply, lookups that cast the reply to String? or
 * List<PGLocation>?, and posting calls that also carry a List<PGUrl> encoded by the custom codec.
 * Nothing is stored except the messenger, so calls are independent and each result comes back only
 * through its own callback.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated class from Pigeon that represents Flutter messages that can be called from Kotlin.
 */
@Suppress("UNCHECKED_CAST")
class AbstractFlutterApi(private val binaryMessenger: BinaryMessenger) {
  /** The codec used by AbstractFlutterApi. */
  companion object {
    /**
     * Resolves to the shared AbstractFlutterApiCodec object, so PGLocation and PGUrl values can
     * cross the channel. The lazy delegate only defers the first access.
     */
    val codec: MessageCodec<Any?> by lazy {
      AbstractFlutterApiCodec
    }
  }
  /**
   * The list order is the contract with Dart: workspaceId, parentId, task, commentId and reply sit
   * at indices 0 to 4. A null commentId is sent as a null element rather than dropped. The reply
   * value is discarded, so callback runs once Dart answers but receives nothing from it.
   */
  fun reply(workspaceIdArg: Long, parentIdArg: String, taskArg: Boolean, commentIdArg: Long?, replyArg: String, callback: () -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.reply"
    // A new channel object is built on every call. Only its name, messenger and codec matter, so
    // nothing needs to be kept between calls.
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, parentIdArg, taskArg, commentIdArg, replyArg)) {
      callback()
    }
  }
  fun debugPush(payloadArg: String, callback: () -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.debugPush"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(payloadArg)) {
      callback()
    }
  }
  /**
   * submitPushData and receivedHealthCheck have the same shape as debugPush: one string in a
   * one-element list, with the reply ignored.
   */
  fun submitPushData(viaArg: String, callback: () -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.submitPushData"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(viaArg)) {
      callback()
    }
  }
  fun receivedHealthCheck(payloadArg: String, callback: () -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.receivedHealthCheck"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(payloadArg)) {
      callback()
    }
  }
  /**
   * With no arguments, the message itself is null rather than an empty list. The reply is cast
   * with as String?, so a null reply reaches callback as null. A non-String reply throws
   * ClassCastException inside the reply handler and never reaches callback.
   */
  fun environment(callback: (String?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.environment"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(null) {
      val result = it as String?
      callback(result)
    }
  }
  /**
   * workspaceIdArg may be null and still occupies index 0, which keeps urlArg at index 1.
   */
  fun secureUrl(workspaceIdArg: Long?, urlArg: String, callback: (String?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.secureUrl"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, urlArg)) {
      val result = it as String?
      callback(result)
    }
  }
  /**
   * The cast to List<PGLocation>? is unchecked because of type erasure. The codec turns tagged
   * entries into PGLocation, but an element of another type only fails when the callback reads it
   * as PGLocation.
   */
  fun workspaces(callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.workspaces"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(null) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun locations(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.locations"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun spaceChildren(workspaceIdArg: Long, spaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.spaceChildren"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, spaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun folderChildren(workspaceIdArg: Long, folderIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.folderChildren"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, folderIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun tasks(workspaceIdArg: Long, listIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.tasks"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, listIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun chats(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.chats"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  /**
   * The cachedRecent, remoteRecent and query methods differ only in channel name and, for the
   * query methods, a second String element. Each casts its result the same unchecked way as
   * workspaces.
   */
  fun cachedRecentLists(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.cachedRecentLists"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun cachedRecentTasks(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.cachedRecentTasks"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun cachedRecentChats(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.cachedRecentChats"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun remoteRecentLists(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.remoteRecentLists"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun remoteRecentTasks(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.remoteRecentTasks"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun remoteRecentChats(workspaceIdArg: Long, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.remoteRecentChats"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  /**
   * queryArg is sent as given, so an empty string is passed through unchanged.
   */
  fun queryLists(workspaceIdArg: Long, queryArg: String, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.queryLists"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, queryArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun queryTasks(workspaceIdArg: Long, queryArg: String, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.queryTasks"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, queryArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  fun queryChats(workspaceIdArg: Long, queryArg: String, callback: (List<PGLocation>?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.queryChats"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, queryArg)) {
      val result = it as List<PGLocation>?
      callback(result)
    }
  }
  /**
   * Each PGUrl in urlsArg is written by AbstractFlutterApiCodec as its tag byte followed by its
   * toList form, and an empty list is sent as an empty list. The String? reply is passed straight
   * to callback, null included.
   */
  fun postToChat(workspaceIdArg: Long, roomIdArg: String, textArg: String, urlsArg: List<PGUrl>, callback: (String?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.postToChat"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, roomIdArg, textArg, urlsArg)) {
      val result = it as String?
      callback(result)
    }
  }
  fun postToTask(workspaceIdArg: Long, taskIdArg: String, textArg: String, urlsArg: List<PGUrl>, callback: (String?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.postToTask"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, taskIdArg, textArg, urlsArg)) {
      val result = it as String?
      callback(result)
    }
  }
  fun createReminder(workspaceIdArg: Long, textArg: String, urlsArg: List<PGUrl>, callback: (String?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.createReminder"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, textArg, urlsArg)) {
      val result = it as String?
      callback(result)
    }
  }
  /**
   * subtitleArg may be null but keeps its slot at index 3, so urlsArg stays at index 4. listIdArg
   * is a String here, although list ids are Long in tasks.
   */
  fun createTask(workspaceIdArg: Long, listIdArg: String, titleArg: String, subtitleArg: String?, urlsArg: List<PGUrl>, callback: (String?) -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.createTask"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, listIdArg, titleArg, subtitleArg, urlsArg)) {
      val result = it as String?
      callback(result)
    }
  }
  /**
   * workspaceIdArg is a String here, unlike the Long used by the other calls. As with the other
   * notification calls, the reply is ignored.
   */
  fun declineCall(workspaceIdArg: String, invitationIdArg: String, callback: () -> Unit) {
    val channelName = "dev.flutter.pigeon.clickup.AbstractFlutterApi.declineCall"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(workspaceIdArg, invitationIdArg)) {
      callback()
    }
  }
}
