/*
 * Robolectric tests for TaskRunnable opcodes and for NetworkTypeObserver detection. Network
 * detection is driven by calling the observer's ContextReceiver directly and reading
 * currentType(). Shadow managers and ContextWrapper overrides supply each connectivity or
 * telephony case. The remaining tests dispatch TaskRunnable(opcode, target, payload) for session
 * state, wake and Wi-Fi locks, Firebase apps, JavaScript channels and playback-info updates, then
 * check targets or the shared got list.
 */
package tasks

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.*
import android.net.wifi.WifiManager
import android.os.*
import android.telephony.*
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import core.ContextReceiver
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import media.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTelephonyManager
import player.*
import session.AudioSessionHolder
import source.MediaPeriodId
import support.ObjectHolder
import util.*
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class TaskRunnablePlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()
    /**
     * Lazy, so the observer is created only on first use. Creating it registers a connectivity
     * receiver, and the registration test finds that receiver.
     */
    private val observer by lazy { NetworkTypeObserver(app) }
    private val main get() = Looper.getMainLooper()

    /**
     * Replaces the active NetworkInfo with a connected network of the given type and subtype.
     * Every detection reads from this.
     */
    private fun network(type: Int, subtype: Int = 0) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED))

    /**
     * Invokes the observer's receiver with a null intent to force a detection pass on the given
     * context, then returns the resulting type.
     */
    private fun detect(context: Context = app): Int {
        ContextReceiver(observer, 1).onReceive(context, null)
        return observer.currentType()
    }

    /**
     * Substitutes one named system service and leaves all other lookups to the application, so
     * failure cases can be injected.
     */
    private fun wrap(name: String, service: Any) = object : ContextWrapper(app) {
        override fun getSystemService(n: String): Any? = if (n == name) service else super.getSystemService(n)
    }

    @Test fun registersAndDetectsOnBroadcast() {
        val o = observer.also { network(1) }
        val r = shadowOf(app).registeredReceivers.single { (it.broadcastReceiver as? ContextReceiver)?.owner === o }
        assertTrue(r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(main).idle()
        // After the broadcast is processed on the main looper, a type-1 network is reported as 2.
        assertEquals(2, o.currentType())
    }

    @Test fun mapsTypesAndSubtypes() {
        // Each triple is (type, subtype, expected result). The "$t/$s" message names the pair that
        // failed.
        for ((t, s, want) in listOf(Triple(0, 1, 3), Triple(4, 2, 3), Triple(5, 3, 4), Triple(0, 17, 4), Triple(0, 18, 2),
            Triple(0, 20, 9), Triple(0, 19, 6), Triple(9, 0, 7), Triple(7, 0, 8))) {
            network(t, s)
            assertEquals("$t/$s", want, detect())
        }
    }

    @Test fun noConnectionOrUnreadableState() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // No active network gives 1. A SecurityException when reading the state gives 0, a
        // different result.
        assertEquals(1, detect())
        val cm = object : ConnectivityManager(app, IConnectivityManager.Default()) {
            override fun getActiveNetworkInfo(): NetworkInfo? = throw SecurityException()
        }
        assertEquals(0, detect(wrap(Context.CONNECTIVITY_SERVICE, cm)))
    }

    @Test fun lteGoesThroughTelephonyDisplayInfo() {
        network(0, 13)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Subtype 13 is refined through the telephony display info: override NONE stays 5, and
        // NR_NSA becomes 10.
        for ((override, want) in listOf(TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE to 5, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA to 10)) {
            tm.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(13, override))
            assertEquals(want, detect())
        }
        val failing = object : TelephonyManager(app) {
            override fun registerTelephonyCallback(e: java.util.concurrent.Executor, c: TelephonyCallback) = throw IllegalStateException()
        }
        // If registering the telephony callback throws, detection falls back to 5 rather than
        // failing.
        assertEquals(5, detect(wrap(Context.TELEPHONY_SERVICE, failing)))
    }

    /**
     * Starts the session state at 1 and publishes every new state to got through a handler on the
     * given looper.
     */
    private fun session(looper: Looper) = AudioSessionHolder(1, MessageQueueHolder(Handler(looper))) { got.add(it) }

    @Test fun appliesSessionStateAndPublishesIt() {
        val holder = session(main)
        // Opcode 14 applies the updater to the current state, 1 + 1 = 2, stores it, and posts the
        // new value.
        TaskRunnable(14, holder, StateUpdater { it as Int + 1 }).run()
        shadowOf(main).idle()
        assertEquals(listOf(2), got)
        assertEquals(2, holder.state)
    }

    @Test fun deadLooperThreadGetsNothingPosted() {
        var looper: Looper? = null
        Thread { Looper.prepare(); looper = Looper.myLooper() }.apply { start(); join() }
        val holder = session(looper!!)
        // The state is still applied even though the looper's thread has ended. Nothing ends up
        // queued on that looper.
        TaskRunnable(14, holder, StateUpdater { 5 }).run()
        assertEquals(5, holder.state)
        assertTrue(looper!!.queue.isIdle)
    }

    private fun wakeLock() = app.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "t").apply { acquire() }
    private fun wifiLock() = app.getSystemService(WifiManager::class.java)!!.createWifiLock("t").apply { acquire() }

    /**
     * Dispatches while the test holds holder's monitor. Any worker that synchronizes on holder
     * must wait, so clearUnderLock can flip the flag before the worker reads it. Joining the
     * threads named "ExoPlayer:" ensures the release attempt has finished before the caller
     * asserts.
     */
    private fun release(opcode: Int, lock: Any, flag: Boolean, clearUnderLock: Boolean = false) {
        val holder = ObjectHolder(lock)
        val active = AtomicBoolean(flag)
        synchronized(holder) {
            TaskRunnable(opcode, LockManagerRef(holder), active).run()
            if (clearUnderLock) active.set(false)
        }
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("ExoPlayer:") }.forEach { it.join() }
    }

    @Test fun releasesLocksOnTheirOwnThread() {
        // Opcode 17 releases a wake lock and 19 a Wi-Fi lock when the flag is set.
        val wake = wakeLock().also { release(17, it, true) }
        val wifi = wifiLock().also { release(19, it, true) }
        assertFalse(wake.isHeld || wifi.isHeld)
    }

    @Test fun releasesOnlyWhileFlagIsSet() {
        val wake = wakeLock()
        val wifi = wifiLock()
        for ((opcode, lock) in listOf(17 to wake, 19 to wifi)) {
            release(opcode, lock, false)
            // A flag that starts false, or is cleared before the worker gets the monitor, leaves
            // both locks held.
            release(opcode, lock, true, clearUnderLock = true)
        }
        assertTrue(wake.isHeld && wifi.isHeld)
    }

    @Test fun deletesAppAndGetsPluginConstants() {
        val fa = FirebaseApp.initializeApp("del")
        val deleted = TaskCompletionSource<Void>()
        // Opcode 21 deletes the app with the given name and completes the task successfully.
        TaskRunnable(21, "del", deleted).run()
        assertTrue(fa.deleted && deleted.task.isSuccessful)
        // Opcode 22 asks each registered plugin for its constants and keys the results by plugin
        // name, giving {p: del} here.
        FlutterFirebasePluginRegistry.plugins["p"] = { it?.name }
        val constants = TaskCompletionSource<Map<String?, Any?>?>()
        TaskRunnable(22, fa, constants).run()
        assertEquals(mapOf("p" to "del"), constants.task.result)
    }

    @Test fun postsJavaScriptChannelMessage() {
        TaskRunnable(23, JavaScriptChannel("c") { got.add(it) }, "hi").run()
        assertEquals(listOf("hi"), got)
    }

    /**
     * Period q starts 500,000 µs into the child timeline. That offset shows up in the
     * discontinuity position.
     */
    private val child = MediaTimeline(listOf(Period("p", 0, 0), Period("q", 1, 500_000)))
    private fun info(timeline: MediaTimeline = PlaylistTimeline(arrayOf(child)), id: MediaPeriodId = MediaPeriodId("q"), requestedUs: Long = 2_000_000) =
        PlaybackInfo(timeline, id, requestedUs, 0)

    /**
     * One pending ack by default, so a single update is enough to apply. The snapshot starts with
     * an empty timeline so replacement by the child is visible.
     */
    private fun player(pendingAcks: Int = 1) = AudioPlayerHolder(app, SessionListener(MessageQueueHolder(Handler(main))) {}, {},
        info(requestedUs = 0)).apply {
        pendingOperationAcks = pendingAcks
        mediaSourceHolderSnapshots.add(MediaSourceHolderSnapshot(MediaTimeline(emptyList())))
        listeners.holders.add(ObserverWrapper { got.add(it) })
    }

    /**
     * Opcode 24 applies the update with one operation ack, the given discontinuity flag, and
     * reason 3.
     */
    private fun apply(player: AudioPlayerHolder, info: PlaybackInfo, discontinuity: Boolean = true) =
        TaskRunnable(24, player, PlaybackInfoUpdate(info, 1, discontinuity, 3)).run()

    @Test fun appliesPlaybackInfoWithDiscontinuity() {
        val next = info()
        val player = player().also { apply(it, next) }
        assertTrue(player.playbackInfo === next && player.mediaSourceHolderSnapshots[0].timeline === child)
        // The listener receives reason 3, position 2,500,000, and 1. The position matches the
        // requested 2,000,000 µs plus q's 500,000 µs offset.
        assertEquals(listOf(listOf<Any>(3, 2_500_000L, 1)), got)
    }

    @Test fun partialAcksApplyNothing() {
        val player = player(2)
        val before = player.playbackInfo
        // With 2 pending acks, one update is not enough. The old info stays, but the discontinuity
        // is remembered as pending.
        apply(player, info())
        assertTrue(player.playbackInfo === before && player.pendingDiscontinuity && got.isEmpty())
    }

    @Test fun emptiedTimelineResetsMasking() {
        val player = player().apply { maskingWindowIndex = 4; maskingWindowPositionMs = 9 }
        // An empty timeline resets masking to index -1 and position 0, and without a discontinuity
        // nothing is reported.
        apply(player, info(MediaTimeline(emptyList())), false)
        assertTrue(player.maskingWindowIndex == -1 && player.maskingWindowPositionMs == 0L && got.isEmpty())
    }

    @Test fun samePeriodAndPositionDropsDiscontinuity() {
        val player = player()
        // The player already holds period q at 0 µs, so an update to the same period and position
        // reports nothing and clears the pending flag.
        apply(player, info(requestedUs = 0))
        assertTrue(got.isEmpty() && !player.pendingDiscontinuity)
    }

    @Test fun adKeepsRequestedPosition() {
        // For the ad period id ("q", 0), the reported position stays at the requested 2,000,000
        // µs, without the period offset.
        apply(player(), info(id = MediaPeriodId("q", 0)))
        assertEquals(listOf(listOf<Any>(3, 2_000_000L, 1)), got)
    }
}
