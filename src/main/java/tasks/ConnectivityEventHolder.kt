/*
 * Bundles a ConnectivityManager wrapper with a Flutter event sink and a method result.
 */
package tasks

import android.net.ConnectivityManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class Connectivity(@JvmField val service: ConnectivityManager)

class ConnectivityEventHolder(
    @JvmField val connectivity: Connectivity,
    @JvmField val eventSink: EventChannel.EventSink,
    @JvmField val result: MethodChannel.Result,
)
