/*
 * When run, DeferredCallback flushes a channel holder's queued events to its sink. When invoked as
 * an event, it gives its value to a listener.
 */
package source

import channels.FlutterChannelHolder
import loader.LoadResult
import util.ListenerEvent
import util.ValueConsumer

/** Kind 5 flushes a channel's queued events to its sink; kind 29 gives [value] to a listener. */
class DeferredCallback(@JvmField val target: Any?, @JvmField val value: Any?, @JvmField val kind: Int) : Runnable, ListenerEvent {
    constructor(target: Any?, kind: Int) : this(target, null, kind)

    override fun run() {
        val holder = target as FlutterChannelHolder
        // Copies and clears the list under its lock, then sends outside the lock so producers are
        // not blocked by the sink. Events added after the copy wait for the next flush.
        val events = synchronized(holder.events) { ArrayList(holder.events).also { holder.events.clear() } }
        for (event in events) holder.sink.success(event)
    }

    override fun invoke(item: Any?) = (item as ValueConsumer).accept(value)
}

data class MediaPeriodId(@JvmField val periodUid: Any?, @JvmField val adGroupIndex: Int = -1) {
    /**
     * -1 marks a period that is not in an ad group.
     */
    fun isAd() = adGroupIndex != -1
}

fun interface SourceEventHandler {
    fun handleLoadResult(result: LoadResult?)
}
