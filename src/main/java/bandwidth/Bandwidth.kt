/*
 * Holds the state of a bandwidth estimate: byte and time totals, the sample window, and listeners
 * told of each sample. The starting bitrate is chosen per network type.
 */
package bandwidth

import android.content.Context

/** The samples a bandwidth estimate is weighted from. */
class SampleWindow {
    @JvmField val entries = ArrayList<Any>()
    @JvmField var sortOrder = -1
    @JvmField var nextIndex = 0
    @JvmField var totalWeight = 0
}

fun interface BandwidthListener {
    fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrate: Long)
}

/** Tracks transferred bytes and the bitrate estimate, seeded per network type from [initialBitrates]. */
class BandwidthTracker(
    @JvmField val context: Context?,
    private val initialBitrates: Map<Int, Long>,
    @JvmField val resetOnNetworkChange: Boolean,
) {
    @JvmField var networkType = 0
    @JvmField var countryCode: String? = null
    @JvmField var bitrateEstimate = 0L
    @JvmField var streamCount = 0
    @JvmField var sampleStartTimeMs = 0L
    @JvmField var sampleBytes = 0L
    @JvmField var totalElapsedTimeMs = 0L
    @JvmField var totalBytesTransferred = 0L
    @JvmField val samples = SampleWindow()
    @JvmField val listeners = ArrayList<BandwidthListener>()

    /**
     * Falls back to 1,000,000 for types missing from the map. With {2 → 500000}, type 2 gives
     * 500000 and type 7 gives 1000000.
     */
    fun initialBitrate(networkType: Int) = initialBitrates[networkType] ?: 1_000_000L

    fun notifyBandwidthSample(elapsedMs: Int, bytes: Long, bitrate: Long) {
        // Listeners must not be added or removed from inside a callback, because the ArrayList
        // iterator would throw ConcurrentModificationException.
        for (listener in listeners) listener.onBandwidthSample(elapsedMs, bytes, bitrate)
    }
}

class NetworkStateRef(@JvmField val tracker: BandwidthTracker)
