/*
 * Checks the reference counting of MediaStreamWithNative against the native library that
 * PeerConnectionFactory loads. Each read of native must return the same handle and add a
 * reference. dispose must drop only the stream's own reference, and a stream that was never read
 * must be freed by dispose. releaseNative is reached by reflection and its
 * InvocationTargetException is unwrapped, so the native error surfaces as IllegalStateException.
 */
package co.torvavel.daily_flutter

import co.torvavel.webrtc.PeerConnectionFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.lang.reflect.InvocationTargetException

/** Job 20: ref-counted native streams, on the WebRTC stand-in's native library. */
class MediaStreamWithNativeTest {
    private val factory = PeerConnectionFactory()

    /** What the native caller does with the reference that a read of native gave it. */
    private fun releaseReference(handle: Long) = try {
        MediaStreamWithNative.Companion::class.java.getDeclaredMethod("releaseNative", Long::class.java)
            .apply { isAccessible = true }.invoke(MediaStreamWithNative.Companion, handle)
    } catch (e: InvocationTargetException) {
        throw e.cause!!
    }

    @Test
    fun eachReadRetainsAndDisposeDropsOnlyItsOwnReference() {
        val read = MediaStreamWithNative(factory)
        val other = MediaStreamWithNative(factory)
        val handle = read.native
        assertEquals(handle, read.native)
        assertNotEquals(handle, other.native)

        read.dispose()
        // Two reads made two references. After dispose, both releases succeed, and a third release
        // finds the stream already freed.
        releaseReference(handle)
        releaseReference(handle)
        assertThrows(IllegalStateException::class.java) { releaseReference(handle) }
    }

    @Test
    fun aStreamNeverReadIsFreedByDispose() {
        val stream = MediaStreamWithNative(factory)
        stream.dispose()
        assertThrows(IllegalStateException::class.java) { stream.native }
    }
}
