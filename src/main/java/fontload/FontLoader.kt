/*
 * Builds a FontInfo for a font URI and lets its callback be cleared under a lock.
 */
package fontload

import android.content.Context
import android.net.Uri
import emoji.EmojiMetadataRepo
import fonts.FontInfo
import java.io.File

/** Told of the loaded emoji font or of the failure. */
interface LoaderCallback {
    fun onLoaded(repo: EmojiMetadataRepo)
    fun onFailed(error: Throwable)
}

class FontLoader(@JvmField val context: Context, @JvmField val fontUri: Uri, @JvmField var callback: LoaderCallback?) {
    @JvmField val lock = Any()

    /**
     * Result code is 0 when the URI's path is an existing regular file, and 1 otherwise.
     */
    fun fetchFonts() = FontInfo(fontUri, if (File(fontUri.path ?: "").isFile) 0 else 1)

    fun cleanup() {
        // Clearing under lock means code that reads the callback under the same lock sees either
        // the old callback or null.
        synchronized(lock) { callback = null }
    }
}
