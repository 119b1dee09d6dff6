/*
 * Robolectric tests that check how DispatchRunnable acts on its target for each integer kind. Each
 * test builds a target, calls DispatchRunnable(target, kind).run() on the test thread, and then
 * checks the target's state or the values collected in got. The values a target emits come through
 * the shared got list, either directly or through sink and result. Work that the dispatch posts to
 * the main looper only becomes visible after idle(), so those tests idle before they assert.
 */
package app.dispatch

import activity.ActivityHelper
import activity.PendingRunnable
import analytics.AnalyticsEventHolder
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.Choreographer
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.J_2
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.Lifecycle.State.RESUMED
import androidx.lifecycle.LifecycleEventObserver
import audio.AudioSessionProvider
import bandwidth.BandwidthTracker
import bandwidth.NetworkStateRef
import binding.ChannelBinder
import channels.FlutterChannelHolder
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.installations.FirebaseInstallations
import emoji.EmojiMetadataRepo
import events.QueuedEvent
import fontload.FontLoader
import fontload.LoaderCallback
import graphics.ImageRequest
import graphics.ImageRequestHolder
import graphics.RequestCounter
import graphics.VsyncCallback
import handlers.MessageHandlerHolder
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import listeners.ReceiverHolder
import media.MediaTimeline
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrace
import playback.PlaybackController
import player.*
import queue.EventQueueHolder
import resources.CountDownLatchHolder
import session.AudioSessionHolder
import source.MediaPeriodId
import tasks.Connectivity
import tasks.ConnectivityEventHolder
import toast.ToastHolder
import util.MessageQueueHolder
import util.NetworkTypeObserver
import util.ObserverWrapper
import util.ValueConsumer
import video.VideoPlayerHolder
import video.VideoPlayerState
import views.ViewHolder
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val main = Looper.getMainLooper()
    /**
     * Records, in arrival order, every value the targets emit, so the assertions can check both
     * content and sequence.
     */
    private val got = ArrayList<Any?>()
    private val sink = ValueConsumer { got.add(it) }
    /**
     * success adds the value itself, and notImplemented adds the marker "none" so that path can be
     * told apart in got.
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { got.add(result) }
        override fun notImplemented() { got.add("none") }
    }

    /**
     * Builds a fresh DispatchRunnable on every call, so any state that survives between two calls
     * must live in the target itself.
     */
    private fun run(target: Any, kind: Int) = DispatchRunnable(target, kind).run()
    private fun idle() = shadowOf(main).idle()
    /**
     * Builds a player with an empty timeline, a null period id and zero positions. The handler
     * parameter lets a test bind the session listener to some looper other than main.
     */
    private fun player(h: Handler = Handler(main)) = AudioPlayerHolder(
        ctx, SessionListener(MessageQueueHolder(h), sink), sink, PlaybackInfo(MediaTimeline(listOf()), MediaPeriodId(null), 0, 0))

    /**
     * Kinds 0, 2, 4 and 26 each hand one value on: the pending action adds 0, the queued channel
     * event 2 goes through a binder that runs immediately, the image request passes 4 to sink, and
     * kind 26 on a Result calls notImplemented. That gives [0, 2, 4, "none"].
     */
    @Test fun valuesHandedOn() {
        run(ServiceHolder().apply { pending.add { got.add(0) } }, 0)
        run(FlutterChannelHolder(ChannelBinder { it.run() }) { got.add(it) }.apply { events.add(2) }, 2)
        run(ImageRequestHolder(ImageRequest(4, sink)), 4)
        run(result, 26)
        assertEquals(listOf(0, 2, 4, "none"), got)
    }

    /**
     * Each pair is (target, kind). After dispatch, the counter built with 1 reads 0, the
     * installations get a non-null fid, the frame flag is cleared, the task is complete and the
     * controller is no longer valid.
     */
    @Test fun statesChanged() {
        val c = RequestCounter(1)
        val f = FirebaseInstallations()
        val v = PlatformViewsController().apply { frameInProgress = true }
        val t = TaskCompletionSource<Any?>()
        val p = PlaybackController()
        listOf(c to 5, f to 10, v to 16, t to 17, p to 25).forEach { run(it.first, it.second) }
        assertEquals(listOf(0, true, false, true, false), listOf(c.focused, f.fid != null, v.frameInProgress, t.task.isComplete, p.valid))
    }

    @Test fun capabilitiesReported() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // The shadow connectivity manager reports only a Wi-Fi transport for the active network,
        // so the dispatch gathers exactly one name.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Kind 1 emits the transport names once, as the single entry ["wifi"] in got.
        run(ConnectivityEventHolder(Connectivity(cm), { got.add(it) }, result), 1)
        assertEquals(listOf(listOf("wifi")), got)
    }

    @Test fun toastShownViewRemoved() {
        val toast = Toast.makeText(ctx, "t", Toast.LENGTH_SHORT)
        // Kind 3 shows the held toast, and the shadow records it as the latest toast.
        run(ToastHolder(toast), 3)
        assertSame(toast, ShadowToast.getLatestToast())
        // The view is given a parent first, so that kind 7 detaching it is observable as a null
        // parent.
        val v = View(ctx).also { FrameLayout(ctx).addView(it) }
        run(ViewHolder(v), 7)
        assertNull(v.parent)
    }

    @Test fun vsyncReposted() {
        run(VsyncCallback(Choreographer.getInstance(), sink), 6)
        // The shadow Choreographer only delivers a frame once main looper time advances. 20 ms of
        // idling lets exactly one Long frame value reach sink.
        shadowOf(main).idleFor(Duration.ofMillis(20))
        assertTrue(got.single() is Long)
    }

    /**
     * Writes a 59-byte font file whose header fields sit at fixed offsets. Only the 4-byte tag at
     * offset 44 changes between calls, and the file name includes the tag. The single byte 97 at
     * offset 56 is what a successful load reports as metadata entry 0.
     */
    private fun font(tag: Int) = File(ctx.cacheDir, "f$tag").apply {
        writeBytes(ByteBuffer.allocate(59).putShort(4, 1).putInt(12, 0x6d657461).putInt(20, 28).putInt(24, 31)
            .putInt(40, 1).putInt(44, tag).putInt(48, 28).putInt(52, 3).put(56, 97).array())
    }

    /**
     * By default the callback records the first metadata byte on success, or the Throwable on
     * failure. Passing null tests a loader with no callback. Every load must leave the loader's
     * callback cleared after kind 8.
     */
    private fun load(uri: Uri, cb: LoaderCallback? = object : LoaderCallback {
        override fun onLoaded(repo: EmojiMetadataRepo) { got.add(repo.metadata.get(0)) }
        override fun onFailed(error: Throwable) { got.add(error) }
    }) = FontLoader(ctx, uri, cb).also { run(it, 8); assertNull(it.callback) }

    @Test fun emojiFontLoaded() {
        // The first tag loads and yields byte 97. The second tag fails, and the failure reaches
        // the callback as an IOException.
        load(Uri.fromFile(font(0x456d6a69)))
        load(Uri.fromFile(font(0x41424344)))
        assertEquals(97.toByte(), got[0])
        assertTrue(got[1] is IOException)
    }

    @Test fun emojiFontRules() {
        // With no callback, a valid font produces no value and opens no trace section.
        load(Uri.fromFile(font(0x456d6a69)), null)
        assertTrue(got.isEmpty() && ShadowTrace.getPreviousSections().isEmpty())
        // A missing file and a content URI with an unknown authority fail with the two messages
        // checked below, in that order.
        load(Uri.fromFile(File(ctx.cacheDir, "none")))
        load(Uri.parse("content://none" + font(0x456d6a69).path))
        assertEquals(listOf("fetchFonts result is not OK. (1)", "Unable to open file."), got.map { (it as Throwable).message })
    }

    private fun process(h: Int, g: Int): List<Any?> {
        // Starts from RESUMED so that both ON_PAUSE and ON_STOP are possible. The h and g fields
        // choose how far kind 9 moves the lifecycle, and j reports whether it reached stop.
        val o = J_2().apply { this.h = h; this.g = g; i = false; j = false; l.currentState = RESUMED }
        val events = ArrayList<Any?>()
        o.l.addObserver(LifecycleEventObserver { _, e -> events.add(e) })
        // Adding an observer to a registry that is already RESUMED replays the catch-up events up
        // to RESUMED. Clearing here leaves only the events that kind 9 causes.
        events.clear()
        run(o, 9)
        return events + o.j
    }

    @Test fun processPausedThenStopped() = assertEquals(listOf(ON_PAUSE, ON_STOP, true), process(0, 0))

    /**
     * With h = 1 nothing is dispatched. With g = 1 only ON_PAUSE is dispatched. In both cases j
     * stays false, so stopping requires both values to be 0.
     */
    @Test fun processStopsOnlyAfterPause() {
        assertEquals(listOf(false), process(1, 0))
        assertEquals(listOf(ON_PAUSE, false), process(0, 1))
    }

    @Test fun pendingActionRunsOnce() {
        // The second dispatch of the same PendingRunnable adds nothing, so the action runs at most
        // once.
        val p = PendingRunnable { got.add(11) }
        run(p, 11)
        run(p, 11)
        assertEquals(listOf(11), got)
    }

    @Test fun activityHelperAndRecreate() {
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        val a = c.get()
        // Kind 12 runs the helper's action right away. Kind 27 on the activity recreates it once
        // the main looper runs, so the controller then holds a new instance.
        run(ActivityHelper(a) { got.add(12) }, 12)
        run(a, 27)
        idle()
        assertEquals(listOf(12), got)
        assertNotSame(a, c.get())
        // An activity that is finishing is not recreated by kind 27, and the controller keeps the
        // same instance.
        val b = c.get().apply { finish() }
        run(b, 27)
        idle()
        assertSame(b, c.get())
    }

    @Test fun noisyAudioPausesUntilUnregistered() {
        val p = player()
        val h = ReceiverHolder(ctx, ComponentListener(p)).apply { register() }
        val noisy = Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // The noisy-audio broadcast pauses the player with change reason 3.
        ctx.sendBroadcast(noisy)
        idle()
        assertEquals(listOf(false, 3), listOf(p.playWhenReady, p.playWhenReadyChangeReason))
        // Kind 13 unregisters the receiver, so the second broadcast leaves playWhenReady true.
        run(h, 13)
        p.playWhenReady = true
        ctx.sendBroadcast(noisy)
        idle()
        assertTrue(p.playWhenReady)
    }

    /**
     * Seeds a tracker with an estimate map of {5: 7}, 9 sample bytes, one sample entry, and a
     * listener that records each (e, b, r) triple. This lets the tests see whether a network
     * change emits, resets or re-seeds.
     */
    private fun tracker(reset: Boolean, type: Int = 0, country: String? = null) = BandwidthTracker(ctx, mapOf(5 to 7L), reset).apply {
        networkType = type
        countryCode = country
        sampleBytes = 9
        samples.entries.add(1)
        listeners.add { e, b, r -> got.add(listOf(e, b, r)) }
    }

    @Test fun networkChangeReseedsTracker() {
        // The shadow telephony manager returns the lowercase ISO "de". The assertion expects the
        // tracker to store it as "DE".
        shadowOf(ctx.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        val o = NetworkTypeObserver(ctx)
        val ref = NetworkStateRef(tracker(false))
        o.monitors.add(NetworkMonitorHolder(WeakReference(ref), o))
        // Moving the observer to type 5 notifies the registered monitor through the main looper.
        // After idling, the listener gets [0, 9, 7]: the 9 sample bytes and the estimate 7 that
        // the map holds for type 5. The tracker then has type 5, "DE", estimate 7, and zero bytes
        // and samples.
        o.updateNetworkType(5)
        idle()
        val t = ref.tracker
        assertEquals(listOf(listOf<Any>(0, 9L, 7L)), got)
        assertEquals(listOf<Any?>(5, "DE", 7L, 0L, 0), listOf(t.networkType, t.countryCode, t.bitrateEstimate, t.sampleBytes, t.samples.entries.size))
    }

    /**
     * Builds an observer that already reports type, then dispatches kind 15 straight to a monitor
     * holder for t, without going through the looper.
     */
    private fun reading(t: BandwidthTracker, type: Int) = t.also {
        val o = NetworkTypeObserver(ctx).apply { updateNetworkType(type) }
        run(NetworkMonitorHolder(WeakReference(NetworkStateRef(t)), o), 15)
    }

    @Test fun networkChangeRules() {
        // A tracker made with reset false that already has type 3 keeps type 3 even though the
        // observer reports 5.
        assertEquals(3, reading(tracker(false, 3), 5).networkType)
        reading(tracker(true, 5, "DE"), 5)
        // For types 0, 1 and 8, a reset tracker takes the type and ends with a null country code.
        // Across all these cases the listener never fires.
        for (type in listOf(0, 1, 8)) assertEquals(listOf(type, null), reading(tracker(true), type).run { listOf(networkType, countryCode) })
        assertTrue(got.isEmpty())
    }

    @Test fun handlersGetMessageOne() {
        // Both kinds 18 and 19 send a message whose what is 1. The handler returns true to mark
        // each one as handled.
        val h = MessageHandlerHolder(main) { got.add(it.what); true }
        run(h, 18)
        run(h, 19)
        idle()
        assertEquals(listOf(1, 1), got)
    }

    @Test fun audioSessionIdPublished() {
        // Clears the static manager so the assertion can show that kind 20 fetches it again.
        AudioSessionProvider.audioManager = null
        val p = player()
        run(p, 20)
        idle()
        assertNotNull(AudioSessionProvider.audioManager)
        // The published value is the session listener's own audio session id, delivered to sink
        // once the main looper runs.
        assertEquals(listOf(p.sessionListener.audioSessionId), got)
    }

    @Test fun audioSessionIdNotPostedToDeadThread() {
        var looper: Looper? = null
        // The thread prepares a looper and then returns without looping, so its looper belongs to
        // a finished thread.
        Thread { Looper.prepare(); looper = Looper.myLooper() }.apply { start(); join() }
        val h = Handler(looper!!)
        run(player(h), 20)
        // The session id is still read, but no message with what 0 is left queued on that looper's
        // handler.
        assertFalse(h.hasMessages(0))
    }

    @Test fun analyticsEventsReachListeners() {
        val d = EventDispatcher()
        val w = ObserverWrapper(sink).also { d.holders.add(it) }
        val a = AnalyticsEventHolder(d)
        // Runs kind 0 on a PlayerHolder that wraps the analytics holder, before the dispatcher and
        // the holder are exercised directly.
        DispatchRunnable(PlayerHolder(a), 0).run()
        run(d, 23)
        assertEquals(listOf(21), got)
        // Kind 23 on the dispatcher emits 21, and kind 22 on the analytics holder then emits 26
        // and 0. The wrapper records flags 1034 and 1028 and ends disposed and removed. The holder
        // keeps event times under the same two flags.
        run(a, 22)
        assertEquals(listOf(21, 26, 0), got)
        assertEquals(listOf(1034, 1028), w.flags)
        assertTrue(w.disposed && d.holders.isEmpty() && a.eventTimes.keys == setOf(1034, 1028))
    }

    @Test fun idleVideoSessionFlagged() {
        val v = VideoPlayerHolder(AudioSessionHolder(VideoPlayerState(), MessageQueueHolder(Handler(main)), sink))
        // 299,999 ms is left unchanged. At 300,000 the idle time drops to 0 and the session state
        // is flagged for reset, so 300,000 is the first value that triggers.
        v.idleTimeMs = 299_999
        run(v, 24)
        assertEquals(299_999L, v.idleTimeMs)
        v.idleTimeMs = 300_000
        run(v, 24)
        assertEquals(0L, v.idleTimeMs)
        assertTrue((v.session.state as VideoPlayerState).needsReset)
    }

    @Test fun latchCountsDown() {
        val l = CountDownLatchHolder(2).apply { waiters.add { got.add(28) } }
        // Count 2 is not released after one dispatch. After the second, the waiter runs once and
        // count reaches 0. The third dispatch adds no value and sets no error.
        run(l, 28)
        assertFalse(l.released)
        run(l, 28)
        run(l, 28)
        assertEquals(listOf<Any?>(28, 0L, null), listOf(*got.toTypedArray(), l.count, l.error))
        // A latch created at zero records an IllegalStateException on dispatch and stays
        // unreleased.
        val z = CountDownLatchHolder(0).also { run(it, 28) }
        assertTrue(z.error is IllegalStateException && !z.released)
    }

    @Test fun eventQueueDrained() {
        val q = EventQueueHolder()
        // The second event sets activeRequest, so draining stops before the third. This is why
        // only 1 is collected on the first pass.
        listOf({ got.add(1) }, { q.activeRequest = 2 }, { got.add(3) }).forEach { a -> q.pendingEvents.add(QueuedEvent { a() }) }
        run(q, 29)
        assertEquals(listOf(1), got)
        q.activeRequest = null
        run(q, 29)
        assertEquals(listOf(1, 3), got)
        q.pendingEvents.add(QueuedEvent { error("x") })
        // An event that throws propagates out of run and stays in the queue, so the size remains
        // 1.
        assertThrows(IllegalStateException::class.java) { run(q, 29) }
        assertEquals(1, q.pendingEvents.size)
    }
}
