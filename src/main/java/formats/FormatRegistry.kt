/*
 * Maps format indices to shared image handlers.
 */
package formats

import android.graphics.Bitmap
import compress.ImageFormatHandler

/** Handlers by format index: 0 JPEG, 1 PNG, 3 WEBP. */
object FormatRegistry {
    /**
     * Index 2 has no entry, so handlers[2] is null and callers must handle a missing format.
     */
    @JvmField val handlers = mapOf(
        0 to ImageFormatHandler(Bitmap.CompressFormat.JPEG),
        1 to ImageFormatHandler(Bitmap.CompressFormat.PNG),
        3 to ImageFormatHandler(Bitmap.CompressFormat.WEBP_LOSSY),
    )
}
