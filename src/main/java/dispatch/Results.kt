/*
 * Holds a result channel and turns NetworkCapabilities into a list of connection-type names.
 */
package dispatch

import activity.ComponentActivityHost
import android.net.NetworkCapabilities

class ResultChannelHolder(@JvmField val channel: ComponentActivityHost)

object NetworkCapabilitiesJson {
    /** The names of the connections the capabilities offer, or "none". */
    @JvmStatic fun fromCapabilities(caps: NetworkCapabilities?): ArrayList<String> {
        val types = ArrayList<String>()
        if (caps != null) {
            // Both Wi-Fi transports map to the one name "wifi", which is added once.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) types.add("wifi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) types.add("ethernet")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) types.add("vpn")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) types.add("mobile")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) types.add("bluetooth")
            // "other" is added only when no named transport matched but the network offers
            // internet.
            if (types.isEmpty() && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) types.add("other")
        }
        // A null argument or no match yields ["none"]. A Wi-Fi VPN yields ["wifi", "vpn"], in
        // check order.
        if (types.isEmpty()) types.add("none")
        return types
    }
}
