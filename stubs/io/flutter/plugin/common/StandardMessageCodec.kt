// Stand-in for Flutter's embedding (not served by any registry): only the members the app calls.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A tag byte, then the value: ints, longs and doubles big-endian, strings as a length and UTF-8,
 * lists and maps as a length and their entries. Subclasses add types through writeValue and
 * readValueOfType with tags of 128 and up.
 */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        val buffer = message?.duplicate() ?: return null
        return readValue(buffer).also { require(!buffer.hasRemaining()) { "Message corrupted" } }
    }

    /**
     * Numbers are written big-endian here with no padding, whereas Flutter's codec writes them
     * little-endian and pads doubles to an eight-byte boundary.
     */
    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int -> stream.write(INT).also { stream.write(ByteBuffer.allocate(4).putInt(value).array()) }
            is Long -> stream.write(LONG).also { stream.write(ByteBuffer.allocate(8).putLong(value).array()) }
            is Double -> stream.write(DOUBLE).also { stream.write(ByteBuffer.allocate(8).putDouble(value).array()) }
            is String -> {
                val bytes = value.toByteArray()
                stream.write(STRING)
                writeSize(stream, bytes.size)
                stream.write(bytes)
            }
            is List<*> -> {
                stream.write(LIST)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    /**
     * In this stub every size takes four big-endian bytes; Flutter's codec writes a size under 254
     * as one byte, and larger ones after a 254 or 255 marker byte.
     */
    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = stream.write(ByteBuffer.allocate(4).putInt(size).array())

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> ByteArray(buffer.getInt()).also { buffer.get(it) }.decodeToString()
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        MAP -> (1..buffer.getInt()).associate { readValue(buffer) to readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        const val DOUBLE = 6
        const val STRING = 7
        const val LIST = 12
        const val MAP = 13
    }
}
