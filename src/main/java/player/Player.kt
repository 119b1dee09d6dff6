/*
 * Keeps the player's state and sends its changes to listeners. AudioPlayerHolder holds the current
 * PlaybackInfo and derives the current window from its timeline, or from the masking index while
 * the timeline is empty. It turns a position discontinuity into event 11, sent through its
 * EventDispatcher. EventDispatcher wraps each event in a DispatchRunnable over its listener set
 * and drains its queue at once, so events raised during delivery run afterward, in order.
 * markAsProcessed wakes whatever waits on a PlayerMessage's monitor.
 */
package player

import analytics.AnalyticsEventHolder
import android.content.Context
import dispatch.DispatchRunnable
import media.MediaTimeline
import media.Period
import media.TrackFormat
import media.VideoSize
import source.DeferredCallback
import source.MediaPeriodId
import util.ListenerEvent
import util.MessageQueueHolder
import util.NetworkTypeObserver
import util.ObserverWrapper
import util.ValueConsumer
import bandwidth.NetworkStateRef
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArraySet

/** The player's audio session: its id, the queue its callbacks run on and the listener they reach. */
class SessionListener(@JvmField val queue: MessageQueueHolder, @JvmField val listener: ValueConsumer) {
    /**
     * Starts at 0 until a session id is stored.
     */
    @JvmField var audioSessionId = 0
}

/** The player's state and the listeners its changes are sent to. */
class AudioPlayerHolder(
    @JvmField val context: Context,
    @JvmField val sessionListener: SessionListener,
    @JvmField val eventDispatcher: ValueConsumer,
    @JvmField var playbackInfo: PlaybackInfo,
) {
    /**
     * The listener set that updatePlaybackInfo sends to.
     */
    @JvmField val listeners = EventDispatcher()
    /**
     * The analytics collector has its own EventDispatcher, so its listeners are separate from
     * listeners.
     */
    @JvmField val analyticsCollector = AnalyticsEventHolder(EventDispatcher())
    @JvmField var pendingOperationAcks = 0
    @JvmField var pendingDiscontinuityReason = 0
    @JvmField var pendingDiscontinuity = false
    /**
     * getCurrentWindowIndexInternal returns -1 for an empty timeline until this field is set.
     */
    @JvmField var maskingWindowIndex = -1
    @JvmField var maskingWindowPositionMs = 0L
    @JvmField val mediaSourceHolderSnapshots = ArrayList<MediaSourceHolderSnapshot>()
    /**
     * Scratch object that every getPeriodByUid call overwrites; its contents hold only until the
     * next call.
     */
    @JvmField val period = Period()
    @JvmField var videoSize: VideoSize? = null
    @JvmField var audioFormat: TrackFormat? = null
    @JvmField var playWhenReady = true
    @JvmField var playWhenReadyChangeReason = 0

    /**
     * The current period's uid must be in the timeline, or first throws NoSuchElementException. In
     * a PlaylistTimeline of two single-window children, a uid from the second child gives window
     * 1.
     */
    fun getCurrentWindowIndexInternal() =
        if (playbackInfo.timeline.isEmpty()) maskingWindowIndex
        else playbackInfo.timeline.getPeriodByUid(playbackInfo.mediaPeriodId.periodUid, period).windowIndex

    /** Stores [info]; a discontinuity is sent to the listeners as event 11 with its reason, position and window. */
    fun updatePlaybackInfo(
        info: PlaybackInfo, timelineChangeReason: Int, positionDiscontinuity: Boolean, discontinuityReason: Int,
        discontinuityPositionUs: Long, windowIndex: Int,
    ) {
        playbackInfo = info
        if (positionDiscontinuity) {
            // Listeners read the payload by position: reason, position in microseconds, window
            // index. sendEvent runs the dispatch before returning.
            listeners.sendEvent(11, DeferredCallback(info, listOf(discontinuityReason, discontinuityPositionUs, windowIndex), 29))
        }
    }

    fun updatePlayWhenReady(reason: Int, playWhenReady: Boolean) {
        this.playWhenReady = playWhenReady
        // Only stores the values; no listener is told here.
        playWhenReadyChangeReason = reason
    }
}

/** The player as its renderers and receivers reach it. */
class ComponentListener(@JvmField val player: AudioPlayerHolder)

class PlayerHolder(@JvmField val analytics: AnalyticsEventHolder)

/** The listener set: events are queued as dispatch runnables and flushed in order. */
class EventDispatcher {
    /**
     * Iteration sees a snapshot, so holders may be added or removed during dispatch. A given
     * wrapper is held only once.
     */
    @JvmField val holders = CopyOnWriteArraySet<ObserverWrapper>()
    /**
     * The queue is not synchronized, so calls from several threads need outside locking.
     */
    private val queue = ArrayDeque<Runnable>()

    fun queueEvent(id: Int, event: ListenerEvent) {
        // The event is only queued; it runs at the next sendEvent.
        queue.add(DispatchRunnable(holders, id, 3, event))
    }

    fun sendEvent(id: Int, event: ListenerEvent) {
        queueEvent(id, event)
        // Drains until empty, so events queued while one runs follow it in FIFO order.
        while (true) (queue.poll() ?: break).run()
    }

    fun release() {
        for (holder in holders) holder.disposed = true
        // The disposed flag stays on wrappers still referenced elsewhere, such as by queued
        // dispatch runnables. The queue itself is not cleared.
        holders.clear()
    }
}

/**
 * The weak reference does not keep the tracker alive, so get can return null once the tracker is
 * collected.
 */
class NetworkMonitorHolder(@JvmField val listenerRef: WeakReference<NetworkStateRef>, @JvmField val networkTypeSource: NetworkTypeObserver)

class AudioSinkConfig(@JvmField val encoding: Int, @JvmField val sampleRate: Int, @JvmField val channelCount: Int)

class DecoderCounters {
    @JvmField var renderedOutputBufferCount = 0
}

class ReuseEvaluation(@JvmField val decoderName: String, @JvmField val result: Int)

class PlayerException(message: String) : Exception(message)

class MediaSourceHolderSnapshot(@JvmField var timeline: MediaTimeline)

/** The timelines of a playlist, one after another, one window each: child i's periods lie in window i. */
class PlaylistTimeline(@JvmField val timelines: Array<MediaTimeline>) :
    MediaTimeline(timelines.flatMapIndexed { child, timeline -> timeline.periods.map { Period(it.uid, child + it.windowIndex, it.positionInWindowUs) } })

/**
 * Immutable; an update replaces the whole object.
 */
class PlaybackInfo(
    @JvmField val timeline: MediaTimeline,
    @JvmField val mediaPeriodId: MediaPeriodId,
    @JvmField val requestedPositionUs: Long,
    @JvmField val positionUs: Long,
)

class PlaybackInfoUpdate(
    @JvmField val playbackInfo: PlaybackInfo,
    @JvmField val operationAcks: Int,
    @JvmField val positionDiscontinuity: Boolean,
    @JvmField val discontinuityReason: Int,
)

/** A message for [target]; whoever waits on it is woken once it is processed. */
class PlayerMessage(@JvmField val target: Target, @JvmField val type: Int, @JvmField val payload: Any?) {
    @JvmField var isProcessed = false
    // Once true, stays true across later markAsProcessed calls.
    @JvmField var isDelivered = false

    fun interface Target {
        @Throws(PlayerException::class)
        fun handleMessage(type: Int, payload: Any?)
    }

    @Synchronized fun markAsProcessed(delivered: Boolean) {
        isDelivered = isDelivered || delivered
        // Set before notifyAll and under the same monitor, so woken waiters see it true.
        isProcessed = true
        (this as Object).notifyAll()
    }
}

object PlayerSupport {
    /**
     * Passes the config through unchanged, null included.
     */
    @JvmStatic fun onCountersUpdated(listener: ValueConsumer, config: AudioSinkConfig?) = listener.accept(config)
}

fun interface StateUpdater {
    fun apply(state: Any?): Any?
}

class VideoSizeEvent(@JvmField val size: VideoSize?) : ListenerEvent {
    /**
     * Each listener must be a ValueConsumer; size may be null.
     */
    override fun invoke(item: Any?) = (item as ValueConsumer).accept(size)
}
