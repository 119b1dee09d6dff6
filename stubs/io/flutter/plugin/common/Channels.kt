// Stand-in for Flutter's platform channels (BinaryMessenger, EventChannel, MethodChannel,
// MethodCall): stream handlers are kept by channel name so the Dart side can listen and cancel.
package io.flutter.plugin.common

open class BinaryMessenger {
    @JvmField val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}
