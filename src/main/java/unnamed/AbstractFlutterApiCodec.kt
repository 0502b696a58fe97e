/*
 * Extends StandardMessageCodec so PGLocation and PGUrl can cross a channel. Each is written as a
 * one-byte type tag followed by its toList form, and read back by matching that tag and rebuilding
 * the object through fromList.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

internal object AbstractFlutterApiCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      128.toByte() -> {
        // If the value after the tag is not a list, as? yields null, and null is returned instead
        // of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          PGLocation.fromList(it)
        }
      }
      129.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PGUrl.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is PGLocation -> {
        stream.write(128)
        writeValue(stream, value.toList())
      }
      is PGUrl -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
