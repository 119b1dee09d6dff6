/*
 * Pairs a typeface with its emoji metadata buffer.
 */
package emoji

import android.graphics.Typeface
import java.nio.ByteBuffer

class EmojiMetadataRepo(@JvmField val typeface: Typeface, @JvmField val metadata: ByteBuffer)
