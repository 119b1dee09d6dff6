package media

/** A period: its window and where it starts in that window. */
class Period(@JvmField var uid: Any? = null, @JvmField var windowIndex: Int = 0, @JvmField var positionInWindowUs: Long = 0L)

open class MediaTimeline(@JvmField val periods: List<Period>) {
    fun isEmpty() = periods.isEmpty()

    /** Fills [period] with the window index and window position of the period [uid]. */
    fun getPeriodByUid(uid: Any?, period: Period): Period {
        val found = periods.first { it.uid == uid }
        period.uid = uid
        period.windowIndex = found.windowIndex
        period.positionInWindowUs = found.positionInWindowUs
        return period
    }
}

class TrackFormat(@JvmField val sampleMimeType: String?)

class VideoSize(@JvmField val width: Int, @JvmField val height: Int)
