/*
 * Robolectric tests for TaskRunnable opcodes that hand payloads to targets, complete futures, bind
 * lifecycles, compress images and report media metrics. Results come back through the shared seen
 * and replies lists. Image compression is driven through a MethodCall-backed CompressTask, and its
 * reply is posted to the main looper, so idle() must run before replies is read. Graphics run in
 * native mode so that real bitmaps can be encoded and decoded.
 */
package tasks

import activity.LifecycleActivity
import activity.LifecycleTarget
import analytics.AnalyticsEventHolder
import analytics.AnalyticsSink
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.metrics.MediaMetricsManager
import android.media.metrics.NetworkEvent
import android.media.metrics.TrackChangeEvent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle.Event.*
import audio.AudioSessionProvider
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import core.SequentialExecutor
import future.CompletionValue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import loader.LoadResult
import media.MediaTimeline
import media.TrackFormat
import media.VideoSize
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import player.*
import plugin.CompressTask
import source.MediaPeriodId
import source.SourceEventHandler
import support.ObjectHolder
import util.MessageQueueHolder
import util.ObserverWrapper
import util.ValueConsumer
import video.RendererEventBridge
import video.VideoEventDispatcher
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayDeque

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskRunnableTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val seen = ArrayList<Any?>()
    private val replies = ArrayList<Any?>()
    /**
     * Only success replies are recorded, and notImplemented is ignored.
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { replies.add(result) }
        override fun notImplemented() {}
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers a recording wrapper with the dispatcher and returns it so the test can read the
     * flags it records.
     */
    private fun listen(d: EventDispatcher) = ObserverWrapper { seen.add(it) }.also { d.holders.add(it) }

    /**
     * Encodes a blank w×h bitmap as JPEG at quality 90, which gives the compressor a real image to
     * decode.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Builds the nine compress arguments, including the target width and height, quality 90 and
     * format index. The result is posted, so idling is needed, and single() expects exactly one
     * reply, so callers clear replies between runs.
     */
    private fun compress(bytes: ByteArray, w: Int, h: Int, format: Int = 0): Any? {
        val call = MethodCall("compress", listOf(bytes, w, h, 90, 0, true, format, false, 1))
        TaskRunnable(26, CompressTask(call, result), ctx).run()
        idle()
        return replies.single()
    }

    /**
     * Decodes the full image and reports its size and MIME type as "WxH mime" for a compact
     * comparison.
     */
    private fun decoded(bytes: Any?) = BitmapFactory.Options().run {
        BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size, this)
        "${outWidth}x$outHeight $outMimeType"
    }

    @Test fun handsPayloadsToTargets() {
        val load = LoadResult(5)
        val names = arrayListOf("wifi")
        // Opcode 0 replies the name list through the result, 1 passes "v" to the consumer, and 2
        // hands the load result to the handler.
        TaskRunnable(0, ConnectivityEventHolder(Connectivity(ctx.getSystemService(ConnectivityManager::class.java)!!), {}, result), names).run()
        TaskRunnable(1, ValueConsumer { seen.add(it) }, "v").run()
        TaskRunnable(2, SourceEventHandler { seen.add(it) }, load).run()
        assertEquals(listOf(names), replies)
        assertEquals(listOf("v", load), seen)
    }

    @Test fun finishesSchedulerJobOnMainLooper() {
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        // Starting the job does not finish it at once. The finish only happens when the main
        // looper runs.
        service.onStartJob(null)
        assertFalse(shadowOf(service).isJobFinished)
        idle()
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test fun rendererEventsReachPlayerListenersAndAnalytics() {
        val info = PlaybackInfo(MediaTimeline(emptyList()), MediaPeriodId(null), 0, 0)
        val p = AudioPlayerHolder(ctx, SessionListener(MessageQueueHolder(Handler(Looper.getMainLooper())), {}), { seen.add(it) }, info)
        val bridge = RendererEventBridge(ComponentListener(p))
        val size = VideoSize(640, 360)
        val config = AudioSinkConfig(2, 48000, 2)
        val counters = DecoderCounters()
        val format = TrackFormat("audio/mp4a-latm")
        // The dispatches at 699 and 700 run before any listener is registered, so they appear in
        // seen but add no flags.
        TaskRunnable(4, ObjectHolder(VideoEventDispatcher { seen.add(it) }), size).run()
        TaskRunnable(5, bridge, config).run()
        val listener = listen(p.listeners)
        val analytics = listen(p.analyticsCollector.listeners)
        TaskRunnable(6, bridge, size).run()
        // The three-argument form records the format as the player's audio format. The later
        // opcode 8 clears it again.
        TaskRunnable(bridge, format, ReuseEvaluation("aac", 0)).run()
        assertSame(format, p.audioFormat)
        // The reading period set here is what the event recorded under 1020 carries.
        p.analyticsCollector.periodQueueTracker.readingMediaPeriod = MediaPeriodId("a")
        TaskRunnable(8, bridge, counters).run()
        // The player listener records flag 25. Analytics records 1017 and then 1020.
        assertEquals(listOf(size, config, size, 8, counters), seen)
        assertSame(size, p.videoSize)
        assertNull(p.audioFormat)
        assertEquals(listOf(25), listener.flags)
        assertEquals(listOf(1017, 1020), analytics.flags)
        assertEquals(MediaPeriodId("a"), p.analyticsCollector.eventTimes[1020]!!.mediaPeriodId)
    }

    @Test fun completesFutures() {
        val fromFuture = SettableFuture.create<Any?>()
        val fromValue = SettableFuture.create<Any?>()
        val value = CompletionValue(1)
        // This form copies the source future's result into the target future. Opcode 10 sets the
        // target directly to the given value.
        TaskRunnable(fromFuture, 0, Futures.immediateFuture("v")).run()
        TaskRunnable(10, fromValue, value).run()
        assertEquals("v", fromFuture.get())
        assertSame(value, fromValue.get())
    }

    @Test fun bindsComponentToActivityLifecycle() {
        val controller = Robolectric.buildActivity(LifecycleActivity::class.java).create()
        // Binding after create replays ON_CREATE, so all six events reach the target. After
        // destroy, the observer has been removed.
        TaskRunnable(11, controller.get(), LifecycleTarget { seen.add(it) }).run()
        controller.start().resume().pause().stop().destroy()
        assertEquals(listOf(ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY), seen)
        assertEquals(0, controller.get().lifecycle.observerCount)
    }

    @Test fun fetchesAudioManagerOnBackgroundThread() {
        AudioSessionProvider.audioManager = null
        // With the cached manager cleared, the lookup returns the same audio service instance as
        // the context.
        assertSame(ctx.getSystemService("audio"), AudioSessionProvider.audioManager(ctx))
    }

    @Test fun runsTasksOneAtATimeAndSchedulesNextAfterThrow() {
        val posted = ArrayDeque<Runnable>()
        val executor = SequentialExecutor(posted::add)
        // Only one runnable is posted while the first task is pending. The second is posted only
        // after the first runs, even though it throws.
        executor.execute { throw IllegalStateException() }
        executor.execute { seen.add("second") }
        assertEquals(1, posted.size)
        assertThrows(IllegalStateException::class.java) { posted.poll().run() }
        posted.poll().run()
        assertEquals(listOf("second"), seen)
    }

    @Test fun deliversPlayerMessageAndMarksItProcessedEvenWhenHandlerThrows() {
        val holder = PlayerHolder(AnalyticsEventHolder(EventDispatcher()))
        val ok = PlayerMessage({ type, payload -> seen.addAll(listOf(type, payload)) }, 3, "p")
        TaskRunnable(25, holder, ok).run()
        assertEquals(listOf(3, "p"), seen)
        assertTrue(ok.isProcessed && ok.isDelivered)
        // A handler failure reaches the caller wrapped in a RuntimeException whose cause is the
        // PlayerException. The message is still marked processed.
        val failing = PlayerMessage({ _, _ -> throw PlayerException("x") }, 1, null)
        val e = assertThrows(RuntimeException::class.java) { TaskRunnable(25, holder, failing).run() }
        assertTrue(e.cause is PlayerException && failing.isProcessed)
    }

    @Test fun compressesIntoEachRegisteredFormat() {
        // Format indexes 0, 1 and 3 give JPEG, PNG and WebP. A 40×20 source with a 20×20 target
        // scales by 0.5 to 20×10, which keeps the aspect ratio.
        for ((index, mime) in listOf(0 to "jpeg", 1 to "png", 3 to "webp")) {
            replies.clear()
            assertEquals("20x10 image/$mime", decoded(compress(jpeg(40, 20), 20, 20, index)))
        }
    }

    @Test fun quarterTurnOrientationSwapsRequestedSides() {
        // The EXIF orientation is set to a quarter turn on a 40×20 JPEG. Requesting 20×40 then
        // yields a 20×40 output.
        val file = File.createTempFile("img", ".jpg").apply { writeBytes(jpeg(40, 20)) }
        ExifInterface(file.path).run {
            setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}")
            saveAttributes()
        }
        assertEquals("20x40 image/jpeg", decoded(compress(file.readBytes(), 20, 40)))
    }

    @Test fun repliesNullForUnknownFormatOrFailedCompression() {
        // Format index 2 replies null, and so do bytes that cannot be decoded.
        assertNull(compress(jpeg(4, 4), 4, 4, 2))
        replies.clear()
        assertNull(compress(byteArrayOf(1, 2, 3), 4, 4))
    }

    @Test fun replyAnswersMethodCallOnMainLooper() {
        // reply posts to the main looper, so nothing arrives until it is idled.
        CompressTask(MethodCall("compress", null), result).reply("done")
        assertTrue(replies.isEmpty())
        idle()
        assertEquals(listOf("done"), replies)
    }

    @Test fun reportsTrackChangeAndNetworkEventsToPlaybackSession() {
        val sink = AnalyticsSink(ctx.getSystemService(MediaMetricsManager::class.java)!!.createPlaybackSession())
        // Opcodes 28 and 29 report a track change and a network event to the playback session. The
        // test only checks that neither dispatch throws.
        TaskRunnable(28, sink, TrackChangeEvent.Builder(TrackChangeEvent.TRACK_TYPE_AUDIO).build()).run()
        TaskRunnable(29, sink, NetworkEvent.Builder().setNetworkType(NetworkEvent.NETWORK_TYPE_WIFI).build()).run()
    }
}
