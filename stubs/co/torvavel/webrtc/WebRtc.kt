// Stand-in for the WebRTC build the app links against (not served by any registry): only the
// members that MediaStreamWithNative uses. Its native side is stubs/native/media_stream.c.
package co.torvavel.webrtc

/** Loads the native library when created, as the real factory does. */
class PeerConnectionFactory(val nativePeerConnectionFactory: Long = 1L) {
    init {
        System.loadLibrary("jingle_peerconnection_so")
    }
}

open class MediaStream(val nativeStream: Long) {
    /** The stand-in holds no tracks, so there is nothing of its own to tear down. */
    open fun dispose() {}
}
