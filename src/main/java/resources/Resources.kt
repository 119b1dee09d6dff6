package resources

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object FontFileLoader {
    /** The file behind [uri] mapped read-only, or null when it can't be opened. */
    @JvmStatic fun mmap(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
        }
    } catch (e: IOException) {
        null
    }
}

/** Counts down to a release, which runs what waits on it. */
class CountDownLatchHolder(@JvmField var count: Long) {
    @JvmField val lock = Any()
    @JvmField var released = false
    @JvmField var error: Throwable? = null
    @JvmField val waiters = ArrayList<Runnable>()

    fun release() {
        synchronized(lock) { released = true }
        for (waiter in waiters) waiter.run()
    }
}
