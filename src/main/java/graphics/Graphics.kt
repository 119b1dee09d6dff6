/*
 * Holds image requests and a vsync callback that forwards frame times.
 */
package graphics

import android.view.Choreographer
import util.ValueConsumer

class ImageRequest(@JvmField val result: Any?, @JvmField val callback: ValueConsumer) {
    /**
     * Each call hands the same result to the callback again.
     */
    fun resolve() = callback.accept(result)
}

class ImageRequestHolder(@JvmField val request: ImageRequest)

class RequestCounter(@JvmField var focused: Int)

/** Hands each vsync's frame time on to [consumer]. */
class VsyncCallback(@JvmField val choreographer: Choreographer, private val consumer: ValueConsumer) : Choreographer.VsyncCallback {
    /**
     * The frame time is boxed to a Long for the consumer.
     */
    override fun onVsync(data: Choreographer.FrameData) = consumer.accept(data.frameTimeNanos)
}
