/*
 * Builds circular avatars and overlapping stacks of two or three avatars, and caches single
 * avatars as PNG files in the app's files directory. bitmap() tries the cache through load(), then
 * the caller's fetch, then an initials tile from create(). It crops the result with circular() and
 * stores it with save(), so cached files are already round. combine(list) picks the layout by list
 * size.
 */
package co.norlarel.clickup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

object BitmapUtils {

    private val TAG = BitmapUtils::class.java.simpleName

    private const val defSize = 100

    /**
     * Crops to the oval inscribed in the image bounds, so a non-square input gives an ellipse at
     * the input's own size.
     */
    private fun circular(image: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            image.width,
            image.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)

        val paint = Paint()
        paint.isAntiAlias = true

        val rect = Rect(0, 0, image.width, image.height)

        canvas.drawOval(RectF(rect), paint)

        // SRC_IN keeps the image only where the oval was already drawn, so the oval must be drawn
        // first.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        canvas.drawBitmap(image, null, rect, paint)

        return output
    }

    private fun combine(image1: Bitmap, image2: Bitmap, size: Int = defSize): Bitmap {
        val output = Bitmap.createBitmap(
            size,
            size,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)
        // With the default size 100, innerSize is 66: image1 fills the bottom-left square
        // (0,34)-(66,100) and image2 fills the top-right square (34,0)-(100,66), and the two
        // overlap in the middle.
        val innerSize = (size * 2 / 3.0f).toInt()
        val rect1 = Rect(
            0,
            size - innerSize,
            innerSize,
            size
        )

        val rect2 = Rect(
            size - innerSize,
            0,
            size,
            innerSize
        )

        // Put image2 first so that it is behind image1 as drawn in reverse order
        canvas.drawBitmap(image2, null, rect2, null)
        canvas.drawBitmap(image1, null, rect1, null)

        return output
    }

    private fun combine(
        image1: Bitmap,
        image2: Bitmap,
        image3: Bitmap,
        size: Int = defSize
    ): Bitmap {

        val output = Bitmap.createBitmap(
            size,
            size,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)
        // For size 100, innerSize is (200 / 3.5).toInt() = 57 and the offset is (100 - 57) / 4 =
        // 10, so image1 sits at (10,43)-(67,100), image2 at (43,10)-(100,67) and image3 at
        // (0,0)-(57,57).
        val innerSize = (size * 2 / 3.5f).toInt()
        val rect1 = Rect(
            (size - innerSize) / 4,
            size - innerSize,
            (size - innerSize) / 4 + innerSize,
            size
        )

        val rect2 = Rect(
            size - innerSize,
            (size - innerSize) / 4,
            size,
            (size - innerSize) / 4 + innerSize
        )

        val rect3 = Rect(
            0,
            0,
            innerSize,
            innerSize
        )

        // Put image3 first so that is the furthest back and image1 will be on top as drawn in reverse order
        canvas.drawBitmap(image3, null, rect3, null)
        canvas.drawBitmap(image2, null, rect2, null)
        canvas.drawBitmap(image1, null, rect1, null)

        return output
    }

    /**
     * A single image is only cropped to a circle, while two or three are stacked without further
     * cropping here. Beyond three, only the first three are used, and an empty list throws
     * IndexOutOfBoundsException at images[0].
     */
    fun combine(images: List<Bitmap>): Bitmap {
        return when {
            images.size == 1 -> {
                circular(images[0])
            }
            images.size == 2 -> {
                combine(images[0], images[1])
            }
            else -> {
                combine(images[0], images[1], images[2])
            }
        }
    }

    // Loads the cached avatar, otherwise fetches or draws one, makes it circular and caches it
    fun bitmap(context: Context, user: User, fetch: (() -> Bitmap?)? = null): Bitmap? {
        val key = user.key
        // fetch runs only on a cache miss; if it returns null and the user has no initials, the
        // call returns null and nothing is saved.
        return load(context, key) ?: (fetch?.invoke()
            ?: create(user.initials, user.color))?.let {
                circular(it).also { circular -> save(context, circular, key) }
            }
    }

    /**
     * Hex-encodes the 16-byte digest as 32 lowercase characters, giving each key a fixed-length
     * file name, so load() and save() with the same key reach the same file.
     */
    private fun md5Hash(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())

        return digest.joinToString("") { byte ->
            "%02x".format(byte)
        }
    }

    private fun file(context: Context, func: String, key: String): File {
        return File(context.filesDir, "${md5Hash(key)}.png")
    }

    fun load(context: Context, key: String): Bitmap? {
        return try {
            val file = file(context,"cache loadBitmap", key)
            if (file.exists()) {
                // decodeFile returns null for a file it cannot decode, which bitmap() treats like
                // a cache miss.
                BitmapFactory.decodeFile(file.path)
            } else null
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun save(context: Context, bitmap: Bitmap, key: String) {
        try {
            val file = file(context, "cache saveBitmap", key)
            // use closes the stream even if compress throws; any exception is printed and dropped,
            // so a failed write only means a later cache miss.
            SentryFileOutputStream.Factory.create(FileOutputStream(file), file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun create(initials: String?, colorHex: String?): Bitmap? {
        if (initials == null) {
            return null
        }

        val bitmap = Bitmap.createBitmap(defSize, defSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)


        val paint = Paint().apply {
            // A missing or unparseable colour string falls back to defaultColor.
            color = colorHex?.let {
                try {
                    Color.parseColor(colorHex)
                } catch (e: Exception) {
                    null
                }
            } ?: defaultColor
            style = Paint.Style.FILL
        }

        canvas.drawRect(0f, 0f, defSize.toFloat(), defSize.toFloat(), paint)

        val text = TextPaint().apply {
            color = Color.WHITE
            textSize = defSize / 2.2f
            typeface = Typeface.create(Typeface.DEFAULT, 500, false)
            textAlign = Paint.Align.CENTER
        }

        val bounds = RectF(0f, 0f, defSize.toFloat(), defSize.toFloat())

        // ascent is negative, so (descent - ascent) / 2 - descent moves the baseline below the
        // centre by half the text height minus the descent, which centres the initials vertically.
        val yPos = bounds.centerY() + ((text.descent() - text.ascent()) / 2 - text.descent())

        canvas.drawText(initials, bounds.centerX(), yPos, text)

        return bitmap
    }
}
