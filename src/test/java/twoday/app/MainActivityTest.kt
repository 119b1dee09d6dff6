/*
 * Checks that MainActivity's two event channels, location fixes and compass headings, send maps to
 * a Dart-side listener and stop when cancelled, using Robolectric's shadows of the location
 * manager, sensor manager and display. listen() builds the activity and subscribes to a channel,
 * and each event lands in the shared events list that the assertions read. Any sensor or display
 * setup must come before listen(), because the activity is built there.
 */
package twoday.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import android.view.Surface
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test and
     * holds events from every listen() call in that test.
     */
    private val events = ArrayList<Any?>()

    private fun listen(channel: String): MainActivity {
        // The permission is granted before setup() runs the activity's lifecycle, so it is already
        // held when the channels are set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The lambda is the EventSink, and each success(event) appends to events; the !! throws if
        // no handler is registered under that channel name.
        activity.flutterEngine!!.dartExecutor.streamHandlers[channel]!!.onListen(null) { events.add(it) }
        return activity
    }

    /**
     * Only the latitude varies between fixes, which lets an assertion tell two fixes apart.
     */
    private fun location(latitude: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        this.latitude = latitude
        longitude = 13.4
        accuracy = 5f
        time = 1000L
    }

    @Test
    fun locationStreamSendsMapsUntilCancelled() {
        val activity = listen("twoday.app/fused_location")
        val manager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // single() also asserts that exactly one request was registered for the network provider.
        val request = manager.getLocationRequests(LocationManager.NETWORK_PROVIDER).single()
        assertEquals(1000L, request.intervalMillis)
        assertEquals(10f, request.minUpdateDistanceMeters)
        manager.simulateLocation(location(52.5))
        // Fixes reach the callback through a Handler posted on the main looper, so nothing arrives
        // in events until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        val map = events.single() as Map<*, *>
        assertEquals(15, map.size)
        assertEquals(52.5, map["latitude"])
        assertEquals(LocationManager.NETWORK_PROVIDER, map["provider"])
        assertEquals(false, map["isFromMockProvider"])
        // The second fix differs by its mock flag and elapsed-realtime stamp, and only the flag's
        // value is checked.
        manager.simulateLocation(location(52.6).apply { elapsedRealtimeNanos = 2_000_000_000L; isMock = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, (events.last() as Map<*, *>)["isFromMockProvider"])

        activity.flutterEngine!!.dartExecutor.streamHandlers["twoday.app/fused_location"]!!.onCancel(null)
        // Cancelling must unregister the location listener as well as stop events.
        assertTrue(manager.getLocationUpdateListeners().isEmpty())
    }

    private fun heading(degrees: Double): FloatArray {
        // A turn about the vertical axis; the compass heading is its negative.
        val half = Math.toRadians(-degrees) / 2
        // Returns the rotation-vector values x, y, z, w for a turn about z; for 90 degrees, half
        // is -π/4, which gives z = -0.7071 and w = 0.7071.
        return floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
    }

    @Test
    fun compassSendsHeadingsOnChangeOfOneDegreeUntilCancelled() {
        val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build()
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        sensors.addSensor(sensor)
        val activity = listen("twoday.app/rotation_vector")
        // 90.5 lies only 0.5 degrees from 90, so it is expected to be dropped, while 270 is sent;
        // two headings should arrive.
        for (degrees in listOf(90.0, 90.5, 270.0)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, heading(degrees)).build())
        }
        val headings = events.map { (it as Map<*, *>)["heading"] as Float }
        // Rounding absorbs the float error that comes from converting the quaternion back to an
        // angle.
        assertEquals(listOf(90f, 270f), headings.map { Math.round(it).toFloat() })

        activity.flutterEngine!!.dartExecutor.streamHandlers["twoday.app/rotation_vector"]!!.onCancel(null)
        assertTrue(sensors.getListeners().isEmpty())
    }

    @Test
    fun compassFollowsDisplayRotationAndStaysSilentWithoutSensor() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        listen("twoday.app/rotation_vector")
        // With no rotation-vector sensor present, listening is expected to register no sensor
        // listener at all.
        assertTrue(sensors.getListeners().isEmpty())
        val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build()
        sensors.addSensor(sensor)
        // With the display turned to ROTATION_90 before the second activity is built, a device
        // heading of 0 should be reported as 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        listen("twoday.app/rotation_vector")
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, heading(0.0)).build())
        // single() holds because the first listen(), made without a sensor, added nothing to
        // events.
        assertEquals(90, Math.round(((events.single() as Map<*, *>)["heading"] as Float)))
    }
}
