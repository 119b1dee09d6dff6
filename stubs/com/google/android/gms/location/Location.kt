// Stand-in for Google Play services location, the device's fused location service: the client
// forwards requests to android.location.LocationManager and hands each fix on as a LocationResult.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    const val PRIORITY_LOW_POWER = 104
    const val PRIORITY_PASSIVE = 105
}

class LocationRequest(@JvmField val priority: Int, @JvmField val platform: android.location.LocationRequest) {
    class Builder(private val priority: Int, intervalMillis: Long) {
        private val builder = android.location.LocationRequest.Builder(intervalMillis)

        fun setMinUpdateDistanceMeters(meters: Float) = apply { builder.setMinUpdateDistanceMeters(meters) }

        fun setMinUpdateIntervalMillis(millis: Long) = apply { builder.setMinUpdateIntervalMillis(millis) }

        fun build() = LocationRequest(priority, builder.build())
    }
}

class LocationResult(@JvmField val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * This picks one platform provider from the priority, whereas Play services fuses its sources
     * itself; the library method also returns a Task, which this stub does not.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val provider = when (request.priority) {
            Priority.PRIORITY_HIGH_ACCURACY -> LocationManager.GPS_PROVIDER
            Priority.PRIORITY_PASSIVE -> LocationManager.PASSIVE_PROVIDER
            else -> LocationManager.NETWORK_PROVIDER
        }
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        val handler = Handler(looper)
        manager.requestLocationUpdates(provider, request.platform, { handler.post(it) }, listener)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
