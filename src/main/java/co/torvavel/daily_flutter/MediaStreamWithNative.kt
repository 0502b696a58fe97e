package co.torvavel.daily_flutter

import co.torvavel.webrtc.MediaStream
import co.torvavel.webrtc.PeerConnectionFactory

class MediaStreamWithNative: MediaStream {
    private val nativeHandle: Long

    companion object Companion {
        private external fun createNative(peerConnectionFactory: Long): Long

        private external fun retainNative(stream: Long)

        private external fun releaseNative(stream: Long)
    }

    private constructor(nativeHandle: Long) : super(nativeHandle) {
        this.nativeHandle = nativeHandle
    }

    /**
     * Create a ref-counted native media stream from the factory
     */
    constructor(factory: PeerConnectionFactory) : this(createNative(factory.nativePeerConnectionFactory))

    override fun dispose() {
        // Drops this object's reference before the base class tears down the stream.
        releaseNative(nativeHandle)
        super.dispose()
    }

    /**
     * Returns the pointer to the native media stream,
     * retaining a reference for the caller
     */
    val native : Long
        get() {
            // Every read adds a native reference, so each caller owns one and must release it;
            // this object's own reference is dropped only in dispose.
            retainNative(nativeHandle)
            return nativeHandle
        }

}
