/*
 * Wraps a runnable so it can be queued as an event.
 */
package events

class QueuedEvent(@JvmField val action: Runnable)
