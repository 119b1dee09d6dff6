/*
 * Stamps analytics events with the elapsed-realtime clock and hands them to an EventDispatcher.
 * sendEvent records each event's time under its id before it dispatches the event.
 */
package analytics

import android.media.metrics.PlaybackSession
import android.os.SystemClock
import player.EventDispatcher
import source.MediaPeriodId
import util.ListenerEvent
import util.ValueConsumer

/** An event giving its kind to each listener. */
open class AnalyticsEventFactory(@JvmField val kind: Int) : ListenerEvent {
    /**
     * Throws ClassCastException unless the listener is a ValueConsumer.
     */
    override fun invoke(item: Any?) = (item as ValueConsumer).accept(kind)
}

class EventTime(@JvmField val realtimeMs: Long, @JvmField val mediaPeriodId: MediaPeriodId?)

class PeriodQueueTracker {
    @JvmField var readingMediaPeriod: MediaPeriodId? = null
}

/** The analytics collector: stamps events with their time and sends them to the listeners. */
class AnalyticsEventHolder(@JvmField val listeners: EventDispatcher) {
    @JvmField val periodQueueTracker = PeriodQueueTracker()
    /**
     * Keeps only the latest time for each event id, so a repeated id overwrites the earlier entry.
     */
    @JvmField val eventTimes = HashMap<Int, EventTime>()

    fun currentEventTime() = eventTimeFor(null)

    fun eventTimeFor(periodId: MediaPeriodId?) = EventTime(SystemClock.elapsedRealtime(), periodId)

    fun sendEvent(eventTime: EventTime, eventId: Int, event: ListenerEvent) {
        eventTimes[eventId] = eventTime
        // The time is stored first, so it is already in eventTimes while the listeners run.
        listeners.sendEvent(eventId, event)
    }
}

class AnalyticsSink(@JvmField val playbackSession: PlaybackSession)
