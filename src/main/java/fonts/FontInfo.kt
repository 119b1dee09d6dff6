package fonts

import android.net.Uri

/** A fetched font: result code 0 is found, 1 not found. */
class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)
