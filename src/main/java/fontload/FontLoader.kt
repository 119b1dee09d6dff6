package fontload

import android.content.Context
import android.net.Uri
import emoji.EmojiMetadataRepo
import fonts.FontInfo
import java.io.File

/** Told of the loaded emoji font (E) or of the failure (D). */
interface LoaderCallback {
    fun E(repo: EmojiMetadataRepo)
    fun D(error: Throwable)
}

class FontLoader(@JvmField val context: Context, @JvmField val fontUri: Uri, @JvmField var callback: LoaderCallback?) {
    @JvmField val lock = Any()

    fun fetchFonts() = FontInfo(fontUri, if (File(fontUri.path ?: "").isFile) 0 else 1)

    fun cleanup() {
        synchronized(lock) { callback = null }
    }
}
