/*
 * Holds a session's mutable state with a message queue and a listener.
 */
package session

import util.MessageQueueHolder
import util.ValueConsumer

class AudioSessionHolder(@JvmField var state: Any?, @JvmField val handler: MessageQueueHolder, @JvmField val listener: ValueConsumer)
