/*
 * Upper-cases country codes, extracts emoji metadata from an OpenType font, and logs only when
 * LogConfig allows.
 */
package helpers

import android.util.Log
import config.LogConfig
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

object TextUtilsHelper {
    private const val META_TAG = 0x6d657461 // "meta"
    private const val EMOJI_TAG = 0x456d6a69 // "Emji"

    /**
     * Locale.US keeps the result independent of the device locale; null stays null.
     */
    @JvmStatic fun formatCountryCode(code: String?) = code?.uppercase(Locale.US)

    /** The Emji data of the font's OpenType meta table. */
    @JvmStatic fun readMetadata(font: ByteBuffer): ByteBuffer {
        // The duplicate leaves the caller's position and limit untouched; every read below uses an
        // absolute index.
        val buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN)
        val tableCount = buffer.getShort(4).toInt() and 0xffff
        for (table in 0 until tableCount) {
            // Table records follow the 12-byte header, 16 bytes each: the tag is at +0 and the
            // table offset at +8.
            val record = 12 + 16 * table
            if (buffer.getInt(record) != META_TAG) continue
            val meta = buffer.getInt(record + 8)
            for (map in 0 until buffer.getInt(meta + 12)) {
                // Data maps start at meta+16, 12 bytes each: tag, then offset from the meta start,
                // then length. With meta at 1000, offset 200 and length 50 slice bytes 1200 to
                // 1249.
                val entry = meta + 16 + 12 * map
                if (buffer.getInt(entry) == EMOJI_TAG) {
                    buffer.position(meta + buffer.getInt(entry + 4))
                    buffer.limit(buffer.position() + buffer.getInt(entry + 8))
                    return buffer.slice()
                }
            }
        }
        // Reached when there is no meta table, or the meta table has no Emji map.
        throw IOException("Cannot read metadata.")
    }

    @JvmStatic fun log(message: String) {
        if (LogConfig.showLog) Log.i("ImageCompress", message)
    }
}
