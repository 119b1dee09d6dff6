/*
 * Decodes image bytes, scales the image to fit a box, rotates it and re-encodes it.
 */
package compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.OutputStream

/** Decodes an image, scales it to fit, rotates it and writes it in [format]. */
class ImageFormatHandler(@JvmField val format: Bitmap.CompressFormat) {
    fun compress(
        context: Context, bytes: ByteArray, out: OutputStream, width: Int, height: Int, quality: Int,
        rotation: Int, keepExif: Boolean, inSampleSize: Int,
    ) {
        // inSampleSize shrinks the image at decode time, before the scale below is applied.
        val options = BitmapFactory.Options().also { it.inSampleSize = inSampleSize }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalArgumentException("Unable to decode image")
        // Fits the whole image inside width by height. For example, 4000x3000 into 1000x1000 gives
        // min(0.25, 0.33) = 0.25, so 1000x750. A scale above 1 enlarges the image.
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // A false return from compress becomes an exception.
        if (!result.compress(format, quality, out)) throw IllegalStateException("Unable to compress image")
    }
}
