package channels

import binding.ChannelBinder
import io.flutter.plugin.common.EventChannel

/** Events queued for an event sink until a deferred flush sends them. */
class FlutterChannelHolder(@JvmField val binder: ChannelBinder, @JvmField val sink: EventChannel.EventSink) {
    @JvmField val events = ArrayList<Any?>()
}
