/*
 * Streams the device's fused location and its compass heading to Flutter over two event channels.
 * Each channel's onListen stores its sink and starts the platform source, and onCancel stops that
 * source and clears the sink. Location results become flat maps. Rotation-vector readings become a
 * heading in degrees, adjusted for display rotation and sent only when it moves by at least one
 * degree. onDestroy stops both sources, so no callbacks reach Flutter after teardown.
 */
package twoday.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

class MainActivity: FlutterActivity(), SensorEventListener {
    private var locationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var locationSink: EventChannel.EventSink? = null

    private var sensorManager: SensorManager? = null
    private var rotationSink: EventChannel.EventSink? = null
    /**
     * Reused across sensor events; onSensorChanged overwrites both arrays on every reading instead
     * of allocating new ones.
     */
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * A value of -1 means no heading has been sent yet. Emitted headings stay in [0, 360), so a
     * negative value cannot be a real heading.
     */
    private var lastHeading = -1f

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "twoday.app/fused_location")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is stored before updates start, so the first location result has a
                    // target.
                    locationSink = events
                    startLocationUpdates()
                }

                override fun onCancel(arguments: Any?) {
                    stopLocationUpdates()
                    locationSink = null
                }
            })

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "twoday.app/rotation_vector")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    rotationSink = events
                    startSensorListening()
                }

                override fun onCancel(arguments: Any?) {
                    stopSensorListening()
                    rotationSink = null
                }
            })
    }

    private fun startLocationUpdates() {
        val client = LocationServices.getFusedLocationProviderClient(this)
        locationClient = client

        // Balanced-power priority with a 1000 ms interval and a 1000 ms minimum interval; an
        // update comes only after the device moves at least 10 m.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            1000
        )
            .setMinUpdateDistanceMeters(10f)
            .setMinUpdateIntervalMillis(1000)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the most recent location in a batched result is sent. If it is null,
                // nothing is emitted.
                result.lastLocation?.let { loc ->
                    val map = hashMapOf<String, Any?>(
                        "latitude" to loc.latitude,
                        "longitude" to loc.longitude,
                        "accuracy" to loc.accuracy,
                        "altitude" to loc.altitude,
                        "speed" to loc.speed,
                        "speedAccuracy" to loc.speedAccuracyMetersPerSecond,
                        "bearing" to loc.bearing,
                        "hasAltitude" to loc.hasAltitude(),
                        "hasSpeed" to loc.hasSpeed(),
                        "hasBearing" to loc.hasBearing(),
                        "hasAccuracy" to loc.hasAccuracy(),
                        "hasSpeedAccuracy" to loc.hasSpeedAccuracy(),
                        "timestamp" to loc.time,
                        "provider" to loc.provider,
                        "isFromMockProvider" to loc.isFromMockProvider
                    )
                    locationSink?.success(map)
                }
            }
        }

        // Results are delivered on the main looper, which is the platform thread where Flutter
        // requires EventSink calls to be made.
        client.requestLocationUpdates(request, locationCallback!!, mainLooper)
    }

    private fun stopLocationUpdates() {
        try {
            // Removal needs the same callback object that was registered. Exceptions are ignored
            // so the fields below are always reset.
            locationCallback?.let { callback ->
                locationClient?.removeLocationUpdates(callback)
            }
        } catch (_: Exception) {
        }
        locationCallback = null
        locationClient = null
    }

    private fun startSensorListening() {
        // If the service is missing, the safe cast yields null, nothing is registered and no
        // heading events arrive.
        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        val rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotationSensor != null) {
            sensorManager?.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    private fun stopSensorListening() {
        try {
            // Unregistering with only the listener removes this activity from every sensor it is
            // listening to.
            sensorManager?.unregisterListener(this)
        } catch (_: Exception) {
        }
        sensorManager = null
        // Resetting the sentinel makes the first reading after the next onListen always get sent.
        lastHeading = -1f
    }

    override fun onDestroy() {
        stopLocationUpdates()
        stopSensorListening()
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor?.type != Sensor.TYPE_ROTATION_VECTOR) return
        try {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val rotation = try {
                (getSystemService(WINDOW_SERVICE) as? android.view.WindowManager)?.defaultDisplay?.rotation ?: 0
            } catch (_: Exception) {
                0
            }
            val remapped = FloatArray(9)
            // Picks the axis pair that makes the azimuth follow the current screen orientation.
            // For example, with ROTATION_90 the device's Y axis becomes the new X axis and its -X
            // axis becomes the new Y axis.
            val (x, y) = when (rotation) {
                Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            }
            SensorManager.remapCoordinateSystem(rotationMatrix, x, y, remapped)
            SensorManager.getOrientation(remapped, orientationAngles)
            // The azimuth is in radians from -π to π. For example, -0.5 rad becomes -28.6°, which
            // the next line lifts to 331.4°.
            var heading = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
            if (heading < 0f) heading += 360f
            // A tiny negative angle plus 360 can round to exactly 360f, so this folds it back to
            // 0.
            if (heading >= 360f) heading -= 360f
            // Avoid spamming: only emit when changed by >= 1°
            if (lastHeading < 0f || Math.abs(heading - lastHeading) >= 1f) {
                lastHeading = heading
                val data = hashMapOf<String, Float>(
                    "heading" to heading
                )
                // The heading is sent as a single-entry map.
                rotationSink?.success(data)
            }
        } catch (_: Exception) {
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
