/*
 * Runs MainActivity outside the asserted tests, acting as its Dart side: it subscribes to both
 * channels and prints every event. It feeds in location fixes and rotation-vector readings taken
 * from system properties, with fallbacks when they are absent. The sensor and the display rotation
 * are set before the activity is built, and all streams are cancelled at the end.
 */
package twoday.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import java.time.Duration

/**
 * Starts the app as its host would and plays the Dart side (not part of the test run):
 * mvn -B -q test -Dtest=StartApp -Dlocations="52.52,13.40;48.85,2.35" -Dreadings="0,0,-0.7071,0.7071" -Drotation=0
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Parses "a,b;c,d" into [[a,b],[c,d]] and skips blank segments, so an empty property gives no
     * values; a field that is not numeric throws NumberFormatException.
     */
    private fun values(name: String, default: String) =
        System.getProperty(name, default).split(";").filter { it.isNotBlank() }.map { r -> r.split(",").map { it.trim().toDouble() } }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(sensor)
        // The property is passed as is, so it should be a Surface rotation constant from 0 to 3.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(System.getProperty("rotation", "0").toInt())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val handlers = activity.flutterEngine!!.dartExecutor.streamHandlers
        for (channel in listOf("twoday.app/fused_location", "twoday.app/rotation_vector")) {
            // Each sink prints its channel name followed by the event map.
            handlers[channel]!!.onListen(null) { println("$channel: $it") }
        }
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        for (value in values("locations", "52.52,13.40;48.85,2.35")) {
            locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = value[0]
                longitude = value[1]
                accuracy = 10f
                time = System.currentTimeMillis()
                // Both stamps come from the clocks as they stand, and under Robolectric
                // SystemClock is the simulated clock that idleFor advances.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // This advances the looper clock by one second and runs the posted callbacks, so each
            // fix is printed before the next one is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // Each reading is x, y, z, w; the first default is heading(90.0) from MainActivityTest,
        // and 0.3827 = sin(22.5°) in the second matches heading(-45.0).
        for (value in values("readings", "0,0,-0.7071,0.7071;0,0,0.3827,0.9239")) {
            // As in the compass test, no looper idling follows these sends.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, value.map { it.toFloat() }.toFloatArray()).build())
        }
        // This cancels every handler the messenger holds, not only the two subscribed above.
        for (channel in handlers.keys) handlers[channel]!!.onCancel(null)
        println("Both streams cancelled.")
    }
}
