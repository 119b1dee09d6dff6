/*
 * Holds queued events and an active request, which is null until set.
 */
package queue

import events.QueuedEvent

class EventQueueHolder {
    @JvmField val pendingEvents = ArrayList<QueuedEvent>()
    @JvmField var activeRequest: Any? = null
}
