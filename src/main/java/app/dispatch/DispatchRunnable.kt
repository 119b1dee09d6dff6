/*
 * Runs one small action on a stored target object, chosen by the integer kind in run(). Each
 * branch casts the target to the type that branch expects, so the target and kind passed to the
 * constructor must match, or run() throws ClassCastException. Two branches are longer and live in
 * private helpers: kind 15 refreshes a network bandwidth tracker and kind 28 counts down a
 * latch-like holder. Several branches synchronize on lock objects owned by their target and
 * re-check state inside them.
 */
package app.dispatch

import emoji.EmojiMetadataRepo
import source.DeferredCallback
import fonts.FontInfo
import channels.FlutterChannelHolder
import bandwidth.NetworkStateRef
import binding.ChannelBinder
import toast.ToastHolder
import graphics.VsyncCallback
import graphics.ImageRequestHolder
import graphics.RequestCounter
import views.ViewHolder
import fontload.FontLoader
import typeface.TypefaceCompatHolder
import helpers.TextUtilsHelper
import text.StringFormatter
import resources.CountDownLatchHolder
import resources.FontFileLoader
import compat.ActivityLifecycleCallback
import compat.ReflectionCache
import queue.EventQueueHolder
import events.QueuedEvent
import activity.PendingRunnable
import activity.ActivityHelper
import listeners.ReceiverHolder
import audio.NetworkReceiver
import audio.AudioSessionProvider
import handlers.FontHandlerHolder
import handlers.MessageHandlerHolder
import player.AudioPlayerHolder
import player.PlayerHolder
import analytics.AnalyticsEventFactory
import analytics.AnalyticsEventHolder
import video.VideoPlayerHolder
import video.VideoPlayerState
import playback.PlaybackController
import player.EventDispatcher
import player.NetworkMonitorHolder
import util.MessageQueueHolder
import util.AudioSessionCallback
import dispatch.NetworkCapabilitiesJson
import tasks.ConnectivityEventHolder
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.os.Trace
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.ViewGroup
import androidx.lifecycle.J_2
import androidx.lifecycle.Lifecycle
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.N_2
import com.google.firebase.installations.FirebaseInstallations
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import java.util.Locale

/**
 * Runnable that performs one of several small tasks on [target], selected by [kind].
 */
class DispatchRunnable(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : Runnable {

    /** Always dispatches to kind 21; the passed kind is ignored. */
    constructor(player: PlayerHolder, @Suppress("UNUSED_PARAMETER") ignoredKind: Int) : this(player as Any, 21)

    /**
     * Does nothing when the listener reference yields null. Under the tracker's monitor it acts
     * only if no network type is recorded yet (0) or the tracker resets on network changes. It
     * then stores the new type and, for any type other than 0, 1 and 8, fills in a missing country
     * code, reseeds the bitrate estimate, reports the sample gathered so far and clears every
     * sample counter.
     */
    private fun updateConnectionState() {
        val monitor = target as NetworkMonitorHolder
        val stateRef = monitor.listenerRef.get() as NetworkStateRef?
        if (stateRef != null) {
            val networkType = monitor.networkTypeSource.currentType()
            val tracker = stateRef.tracker
            synchronized(tracker) {
                val previousType = tracker.networkType
                if (previousType == 0 || tracker.resetOnNetworkChange) {
                    // A repeated notification for the same type, once the country code is known,
                    // leaves the counters alone. For example, a previous type of 4, a new type of
                    // 4 and a set country code return here.
                    if (previousType == networkType && tracker.countryCode != null) {
                        return
                    }
                    tracker.networkType = networkType
                    // Types 0, 1 and 8 store the new type but keep the estimate, country code and
                    // samples unchanged.
                    if (networkType != 1 && networkType != 0 && networkType != 8) {
                        if (tracker.countryCode == null) {
                            val context = tracker.context
                            // The telephony network country is preferred. A missing telephony
                            // service or an empty ISO value falls back to the default locale's
                            // country.
                            val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                            val networkCountryIso = telephony?.networkCountryIso
                            tracker.countryCode =
                                if (telephony != null && !TextUtils.isEmpty(networkCountryIso)) {
                                    TextUtilsHelper.formatCountryCode(networkCountryIso)
                                } else {
                                    TextUtilsHelper.formatCountryCode(Locale.getDefault().country)
                                }
                        }
                        // The estimate is reseeded before the sample is reported, so the report
                        // carries the value for the new network.
                        tracker.bitrateEstimate = tracker.initialBitrate(networkType)
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        // Elapsed time counts only while at least one stream is active; otherwise
                        // 0 is reported. For example, a sample start of 10000 ms, a current time
                        // of 12500 ms and one stream report 2500 with the bytes gathered so far.
                        tracker.notifyBandwidthSample(
                            if (tracker.streamCount > 0) (elapsedRealtime - tracker.sampleStartTimeMs).toInt() else 0,
                            tracker.sampleBytes,
                            tracker.bitrateEstimate
                        )
                        // A fresh sample window starts now. Totals and weighted samples are
                        // cleared so that later estimates do not mix data from the previous
                        // network.
                        tracker.sampleStartTimeMs = elapsedRealtime
                        tracker.sampleBytes = 0L
                        tracker.totalElapsedTimeMs = 0L
                        tracker.totalBytesTransferred = 0L
                        val samples = tracker.samples
                        samples.entries.clear()
                        samples.sortOrder = -1
                        samples.nextIndex = 0
                        samples.totalWeight = 0
                    }
                }
            }
        }
    }

    /**
     * Under holder.lock this does nothing once the holder is released. Otherwise it decrements the
     * count and returns while the count is still positive. Reaching exactly zero calls release().
     * Going below zero stores an IllegalStateException in holder.error instead of releasing. For
     * example, a count of 1 becomes 0 and releases, while a count of 0 becomes -1 and records the
     * error.
     */
    private fun decrement() {
        val holder = target as CountDownLatchHolder
        synchronized(holder.lock) {
            if (!holder.released) {
                holder.count -= 1L
                val remaining = holder.count
                if (remaining > 0L) {
                    return
                }
                if (remaining < 0L) {
                    val error = IllegalStateException()
                    // Kotlin monitors are reentrant, so taking the same lock again here does not
                    // block.
                    synchronized(holder.lock) {
                        holder.error = error
                    }
                    return
                }
                holder.release()
            }
        }
    }

    /**
     * The kind chosen at construction picks exactly one branch. Any kind not listed below falls to
     * the event-queue drain at the end.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val service = target as ServiceHolder
                service.runPending()
            }
            1 -> {
                val holder = target as ConnectivityEventHolder
                val cm = holder.connectivity.service as ConnectivityManager
                val network = cm.activeNetwork
                val caps = cm.getNetworkCapabilities(network)
                // The capabilities object is passed to the JSON conversion as returned, null
                // included.
                holder.eventSink.success(NetworkCapabilitiesJson.fromCapabilities(caps))
            }
            2 -> {
                val holder = target as FlutterChannelHolder
                val callback = DeferredCallback(holder, 5)
                (holder.binder as ChannelBinder).submit(callback)
            }
            3 -> {
                val holder = target as ToastHolder
                // Nothing is shown when no toast is held.
                holder.toast?.show()
            }
            4 -> {
                (target as ImageRequestHolder).request.resolve()
            }
            5 -> {
                (target as RequestCounter).focused--
            }
            6 -> {
                val callback = target as VsyncCallback
                callback.choreographer.postVsyncCallback(callback)
            }
            7 -> {
                // The view is detached only when its parent is a ViewGroup; any other parent
                // leaves it attached.
                val parent = (target as ViewHolder).view
                val root = parent.parent
                if (root is ViewGroup) {
                    root.removeView(parent)
                }
            }
            8 -> {
                val loader = target as FontLoader
                // A null callback means nobody is waiting for the fonts, so the fetch is skipped
                // entirely.
                synchronized(loader.lock) {
                    if (loader.callback == null) {
                        return
                    }
                }
                try {
                    // Every failure below, including the thrown RuntimeExceptions, lands in the
                    // Throwable catch and reaches onFailed.
                    val request = loader.fetchFonts()
                    if (request.resultCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any result other than 0 goes to the catch below and is reported through onFailed.
                    if (request.resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. (" + request.resultCode + ")")
                    }
                    // Each beginSection is closed by an endSection in a finally block, so trace
                    // sections stay paired on this thread even when typeface or metadata creation
                    // throws.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    val metadataRepo = try {
                        val context = loader.context
                        Trace.beginSection(StringFormatter.traceName("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            TypefaceCompatHolder.impl.createFromFontInfo(context, arrayOf<FontInfo>(request), 0)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = FontFileLoader.mmap(loader.context, request.uri)
                        // Both the typeface and the mapped font file are required. If either is
                        // null, the error "Unable to open file." goes to onFailed.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        try {
                            EmojiMetadataRepo(
                                typeface,
                                TextUtilsHelper.readMetadata(buffer)
                            )
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is re-read under the lock and skipped if it became null after
                    // the first check.
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(metadataRepo)
                    }
                    // cleanup runs on both the success path and the failure path.
                    loader.cleanup()
                } catch (error: Throwable) {
                    synchronized(loader.lock) {
                        loader.callback?.onFailed(error)
                    }
                    loader.cleanup()
                }
            }
            9 -> {
                val owner = target as J_2
                val resumedCount = owner.h
                val registry = owner.l
                // When the first counter read from the owner is zero, a flag is set and ON_PAUSE
                // is dispatched. ON_STOP is dispatched only when a second counter is zero and that
                // flag is set, whether this run set it or an earlier one did.
                if (resumedCount == 0) {
                    owner.i = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.g == 0 && owner.i) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.j = true
                }
            }
            10 -> FirebaseInstallations.d(target as FirebaseInstallations)
            11 -> {
                val pending = target as PendingRunnable
                // The action runs at most once because the field is cleared afterwards. If the
                // action throws, the field keeps it.
                pending.action?.run()
                pending.action = null
            }
            12 -> {
                ActivityHelper.handle(target as ActivityHelper)
            }
            13 -> {
                val holder = target as ReceiverHolder
                (holder.context as Context).unregisterReceiver(holder.receiver as NetworkReceiver)
            }
            14 -> {
                val receiver = target as NetworkReceiver
                // The player is updated only while the receiver's state reports it as registered.
                if (receiver.state.registered) {
                    receiver.listener.player.updatePlayWhenReady(3, false)
                }
            }
            15 -> updateConnectionState()
            16 -> PlatformViewsController.b(target as PlatformViewsController)
            17 -> FlutterFirebasePluginRegistry.a(target as TaskCompletionSource<*>)
            18 -> {
                (target as FontHandlerHolder).sendEmptyMessage(1)
            }
            19 -> {
                val sender = target as MessageHandlerHolder
                sender.sendEmptyMessage(1)
            }
            20 -> {
                val holder = target as AudioPlayerHolder
                val sessionId = AudioSessionProvider.audioManager(holder.context).generateAudioSessionId()
                // generateAudioSessionId returns -1 (AudioManager.ERROR) on failure, and that
                // value is stored as 0.
                val id = if (sessionId == -1) 0 else sessionId
                val ds = holder.sessionListener
                ds.audioSessionId = id
                val callback = AudioSessionCallback(ds, id, 0)
                val queue = ds.queue as MessageQueueHolder
                // The id is always stored on the listener, but the callback is posted only while
                // the queue's looper thread is alive.
                if (queue.handler.looper.thread.isAlive) {
                    queue.post(callback)
                }
            }
            21 -> {
                val analytics = (target as PlayerHolder).analytics
                // The event is stamped with the analytics object's current event time.
                analytics.sendEvent(analytics.currentEventTime(), 1034, AnalyticsEventFactory(21))
            }
            22 -> {
                val holder = target as AnalyticsEventHolder
                // The event is sent before the listeners are released, so they still receive it.
                holder.sendEvent(holder.currentEventTime(), 1028, AnalyticsEventFactory(0))
                holder.listeners.release()
            }
            23 -> {
                val event = AnalyticsEventFactory(26)
                (target as EventDispatcher).queueEvent(-1, event)
            }
            24 -> {
                val holder = target as VideoPlayerHolder
                // The reset is flagged once the player has been idle for at least 300000 ms. For
                // example, 299999 ms does nothing, while 300000 ms sets needsReset and restarts
                // the idle count at zero.
                if (holder.idleTimeMs >= 300000L) {
                    (holder.session.state as VideoPlayerState).needsReset = true
                    holder.idleTimeMs = 0L
                }
            }
            25 -> {
                val controller = target as PlaybackController
                controller.invalidate()
            }
            26 -> {
                val result = target as MethodChannel.Result
                // Answers the pending Flutter method call as not implemented.
                result.notImplemented()
            }
            27 -> {
                val activity = target as Activity
                // Finishing activities are left alone. API 28 and later always use recreate().
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        val isOreo = sdkInt == Build.VERSION_CODES.O || sdkInt == Build.VERSION_CODES.O_MR1
                        val relaunchMethod = ReflectionCache.relaunchMethod
                        // The reflective path is tried only if, on API 26 or 27, the relaunch
                        // method was found, and at least one stop method was found. In every other
                        // case control goes straight to the plain recreate below.
                        if ((!isOreo || relaunchMethod != null) &&
                            (ReflectionCache.stopActivityMethod != null || ReflectionCache.legacyStopActivityMethod != null)
                        ) {
                            try {
                                val token = ReflectionCache.tokenField.get(activity)
                                // A null token or a null main thread falls through to the plain
                                // recreate.
                                if (token != null) {
                                    val activityThread = ReflectionCache.mainThreadField.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = ActivityLifecycleCallback(activity)
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        val mainHandler = ReflectionCache.mainHandler
                                        // This task is posted before relaunching. The second task
                                        // is posted in the finally block, so it is queued even if
                                        // the relaunch throws.
                                        mainHandler.post(N_2(15, callbacks, token))
                                        try {
                                            // API 26 and 27 relaunch through the reflected method;
                                            // lower levels call recreate() directly.
                                            if (isOreo) {
                                                relaunchMethod!!.invoke(
                                                    activityThread, token, null, null, 0, false, null, null, false, false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            mainHandler.post(N_2(16, application, callbacks))
                                        }
                                        // Returning here skips the fallback recreate. If the
                                        // relaunch throws, the catch swallows it and recreate()
                                        // still runs.
                                        return
                                    }
                                }
                            } catch (error: Throwable) {
                                // Any reflection failure falls back to a plain recreate below.
                            }
                        }
                        // This plain recreate is reached when the reflective path is unavailable,
                        // when the token or main thread is missing, and after any reflection
                        // failure.
                        activity.recreate()
                    }
                }
            }
            28 -> decrement()
            else -> while (true) {
                // Drains queued events in order while the list is non-empty and no request is
                // active. An event is removed only after its action returns, so a throwing action
                // stays at the head. For example, if the second of three events sets
                // activeRequest, the first two run and are removed and the third waits.
                val holder = target as EventQueueHolder
                val pending = holder.pendingEvents
                if (pending.isEmpty() || holder.activeRequest != null) {
                    return
                }
                (pending[0] as QueuedEvent).action.run()
                pending.removeAt(0)
            }
        }
    }
}
