/*
 * Runs one of many small deferred actions chosen by an integer opcode, with target and payload
 * cast to whatever that opcode expects. A wrong pairing fails only when run, not at construction.
 * Most branches forward the payload to a single call. A few carry logic: network type
 * classification, lock release on worker threads, applying acknowledged playback info updates, and
 * image compression replies. Opcodes 17 and 19 spawn further TaskRunnables with opcodes 18 and 20,
 * and opcode 13 keeps a serial executor moving by calling scheduleNext after each task.
 */
package tasks

import activity.LifecycleActivity
import activity.LifecycleTarget
import analytics.AnalyticsEventFactory
import analytics.AnalyticsSink
import audio.AudioSessionProvider
import compress.ImageFormatHandler
import config.LogConfig
import core.ContextReceiver
import core.SequentialExecutor
import exif.ExifReader
import formats.FormatRegistry
import future.CompletionValue
import loader.LoadResult
import helpers.TextUtilsHelper
import media.MediaTimeline
import media.TrackFormat
import media.VideoSize
import observer.LifecycleCallback
import player.AudioPlayerHolder
import player.AudioSinkConfig
import player.DecoderCounters
import player.MediaSourceHolderSnapshot
import player.PlaybackInfo
import player.PlaybackInfoUpdate
import player.PlayerException
import player.PlayerHolder
import player.PlayerMessage
import player.PlayerSupport
import player.PlaylistTimeline
import player.ReuseEvaluation
import player.StateUpdater
import player.VideoSizeEvent
import plugin.CompressTask
import session.AudioSessionHolder
import source.DeferredCallback
import source.MediaPeriodId
import source.SourceEventHandler
import support.ObjectHolder
import util.AudioSessionCallback
import util.LockManagerRef
import util.Logger
import util.MessageQueueHolder
import util.NetworkTypeObserver
import util.NetworkTypeTelephonyCallback
import util.ReadyCallback
import util.ValueConsumer
import video.RendererEventBridge
import video.VideoEventDispatcher

import android.app.job.JobParameters
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.media.metrics.NetworkEvent
import android.media.metrics.TrackChangeEvent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.FirebaseApp

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.webviewflutter.JavaScriptChannel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

/**
 * target is usually the object acted on and payload the value handed to it; in opcodes 12, 15, 16
 * and 26 a Context travels in one of the two slots instead.
 */
class TaskRunnable(@JvmField val opcode: Int, @JvmField val target: Any?, @JvmField val payload: Any?) :
    Runnable {
    override fun run() {
        // Every opcode above 28 falls to the last branch and is treated as a network event.
        when (opcode) {
            // The payload list, or null, is passed straight to the holder's result as success.
            0 -> (target as ConnectivityEventHolder).result.success(payload as ArrayList<*>?)
            1 -> (target as ValueConsumer).accept(payload)
            2 -> (target as SourceEventHandler).handleLoadResult(payload as LoadResult?)
            // Passing false to jobFinished tells the job scheduler the job does not need
            // rescheduling.
            3 -> {
                (target as JobInfoSchedulerService).jobFinished(payload as JobParameters?, false)
            }
            // The holder's value must already be a VideoEventDispatcher; the size is forwarded
            // unchanged to its listener.
            4 -> ((target as ObjectHolder).value as VideoEventDispatcher).listener.onVideoSizeChanged(payload as VideoSize?)
            5 -> {
                val bridge = target as RendererEventBridge
                // The counters helper receives the player's event dispatcher together with the
                // sink config.
                PlayerSupport.onCountersUpdated(bridge.listener.player.eventDispatcher, payload as AudioSinkConfig?)
            }
            // The size is stored on the player before event 25 is sent, so the player's stored
            // size already matches the event while listeners run.
            6 -> {
                val bridge = target as RendererEventBridge
                val player = bridge.listener.player
                val size = payload as VideoSize?
                player.videoSize = size
                val event = VideoSizeEvent(size)
                player.listeners.sendEvent(25, event)
            }

            // The format is recorded first, then analytics event 1017 is sent at the collector's
            // current event time.
            7 -> {
                val bridge = target as RendererEventBridge
                val player = bridge.listener.player
                player.audioFormat = payload as TrackFormat?
                val collector = player.analyticsCollector
                collector.sendEvent(collector.currentEventTime(), 1017, AnalyticsEventFactory(8))
            }

            8 -> {
                val bridge = target as RendererEventBridge
                val counters = payload as DecoderCounters
                synchronized(counters) {
                }
                val listener = bridge.listener
                val player = listener.player
                val collector = player.analyticsCollector
                // The event time is taken for the period currently being read, and event 1020
                // carries that time and the counters; the audio format is cleared only after
                // sendEvent returns.
                val eventTime = collector.eventTimeFor(collector.periodQueueTracker.readingMediaPeriod as MediaPeriodId?)
                collector.sendEvent(eventTime, 1020, DeferredCallback(eventTime, counters, 29))
                player.audioFormat = null
            }

            9 -> {
                // When run, target completes with whatever the payload future completes with.
                val future = payload as ListenableFuture<*>
                (target as SettableFuture<Any?>).setFuture(future)
            }
            10 -> (target as SettableFuture<Any?>).set(payload as CompletionValue?)
            11 -> {
                val activity = target as LifecycleActivity
                val component = payload as LifecycleTarget
                // The observer is built from 1, the component and the activity, and added to the
                // activity's lifecycle.
                activity.lifecycle.addObserver(LifecycleCallback(1, component, activity))
            }


            12 -> {
                // The audio manager is stored in a shared static before notifyReady, so it is
                // already set when the ready callback runs; a null from getSystemService is stored
                // as is.
                AudioSessionProvider.audioManager = (target as Context).getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                (payload as ReadyCallback).notifyReady()
            }
            13 -> {
                val task = payload as Runnable?
                val executor = target as SequentialExecutor
                try {
                    // A null payload throws here, but the finally block still calls scheduleNext,
                    // so the executor moves on to its next task even after a failure.
                    task!!.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            14 -> {
                val holder = target as AudioSessionHolder
                val current = holder.state
                // The updated state is stored on the holder before the callback is built, so the
                // holder and the callback agree on the new value.
                val updated = (payload as StateUpdater).apply(current)
                holder.state = updated
                val callback = AudioSessionCallback(holder, updated, 1)
                val queue = holder.handler as MessageQueueHolder
                // The post is skipped once the handler's looper thread has died.
                if (queue.handler.looper.thread.isAlive) {
                    queue.post(callback)
                }
            }
            15 -> {
                val observer = target as NetworkTypeObserver
                val intentFilter = IntentFilter()
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // The receiver is built from the observer and 1, and registered for connectivity
                // change broadcasts on the payload context.
                val receiver = ContextReceiver(observer, 1)
                (payload as Context).registerReceiver(receiver, intentFilter)
            }

            16 -> {
                val observer = (target as ContextReceiver).owner as NetworkTypeObserver
                val context = payload as Context

                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

                // Stays 0 when the connection state cannot be determined.
                var networkType = 0
                if (connectivityManager != null) {
                    var networkInfo: NetworkInfo? = null
                    var infoReadable = true
                    // A SecurityException leaves infoReadable false, so networkType stays 0.
                    try {
                        networkInfo = connectivityManager.activeNetworkInfo
                    } catch (ignored: SecurityException) {
                        infoReadable = false
                    }
                    if (infoReadable) {
                        // No active network, or one that is not connected, is reported as 1.
                        if (networkInfo == null || !networkInfo.isConnected) {
                            networkType = 1
                        } else {
                            val type = networkInfo.type
                            // Types 0, 4 and 5 are classified by subtype: for example subtype 2
                            // gives 3, subtype 13 gives 5, subtype 18 gives 2, and an unlisted
                            // subtype such as 16 gives 6.
                            if (type == 0 || type == 4 || type == 5) {
                                networkType = when (networkInfo.subtype) {
                                    1, 2 -> 3
                                    3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 17 -> 4
                                    13 -> 5
                                    18 -> 2
                                    // Subtype 20 gives 9 only from Android Q onward, and 0 below
                                    // it.
                                    20 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 9 else 0
                                    else -> 6
                                }
                            } else if (type == 1) {
                                // Types 1, 6 and 9 give 2, 5 and 7 respectively; any other
                                // connected type gives 8.
                                networkType = 2
                            } else if (type == 6) {
                                networkType = 5
                            } else if (type == 9) {
                                networkType = 7
                            } else {
                                networkType = 8
                            }
                        }
                    }
                }

                // On Android S and later a result of 5 is not reported from this branch. Instead a
                // telephony callback for the observer is registered and then unregistered, and
                // only a RuntimeException from those calls reports 5 here. Every other result,
                // including 0, goes straight to updateNetworkType.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == 5) {
                    try {
                        val telephonyManager =
                            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        val networkTypeTelephonyCallback = NetworkTypeTelephonyCallback(observer)
                        telephonyManager.registerTelephonyCallback(
                            observer.executor,
                            networkTypeTelephonyCallback
                        )
                        telephonyManager.unregisterTelephonyCallback(networkTypeTelephonyCallback)
                    } catch (ignored: RuntimeException) {
                        observer.updateNetworkType(5)
                    }
                } else {
                    observer.updateNetworkType(networkType)
                }
            }

            17 -> {
                val holder = (target as LockManagerRef).manager as ObjectHolder
                val active = payload as AtomicBoolean
                // The release thread starts only if active is set at scheduling time; opcode 18
                // checks it again under the holder's lock, since the flag may change in between.
                if (active.get()) {
                    Thread(TaskRunnable(18, holder, active), "ExoPlayer:WakeLockManager").start()
                }
            }
            18 -> {
                val holder = target as ObjectHolder
                val active = payload as AtomicBoolean
                // Checking active and releasing under the holder's monitor keeps both steps
                // together with respect to other code synchronized on the same holder; a null lock
                // is skipped.
                synchronized(holder) {
                    if (active.get()) {
                        val wakeLock = holder.value as PowerManager.WakeLock?
                        if (wakeLock != null) {
                            wakeLock.release()
                        }
                    }
                }
            }

            19 -> {
                val holder = (target as LockManagerRef).manager as ObjectHolder
                val active = payload as AtomicBoolean
                // Same pattern as opcodes 17 and 18, for a Wi-Fi lock, on a thread named after the
                // Wi-Fi lock manager.
                if (active.get()) {
                    Thread(
                        TaskRunnable(
                            20, holder,
                            active
                        ), "ExoPlayer:WifiLockManager"
                    ).start()
                }
            }

            20 -> {
                val holder = target as ObjectHolder
                val active = payload as AtomicBoolean
                synchronized(holder) {
                    if (active.get()) {
                        val wifiLock = holder.value as WifiManager.WifiLock?
                        if (wifiLock != null) {
                            wifiLock.release()
                        }
                    }
                }
            }

            21 -> {
                FlutterFirebaseCorePlugin.m(
                    payload as TaskCompletionSource<*>?,
                    target as String?
                )
            }
            22 -> FlutterFirebasePluginRegistry.b(
                target as FirebaseApp?,
                payload as TaskCompletionSource<Map<String?, Any?>?>?
            )
            23 -> JavaScriptChannel.a(
                target as JavaScriptChannel?,
                payload as String?
            )
            24 -> {
                val playerHolder = target as AudioPlayerHolder
                val update = payload as PlaybackInfoUpdate
                // The pending count drops by the acknowledgements this update carries. For
                // example, 3 pending minus 2 acknowledged leaves 1, so only the discontinuity
                // below is recorded and the playback info is not applied yet.
                val remainingAcks = playerHolder.pendingOperationAcks - update.operationAcks
                playerHolder.pendingOperationAcks = remainingAcks
                // A discontinuity is remembered across updates and applied by whichever update
                // brings the count to zero; a later reason overwrites an earlier one.
                if (update.positionDiscontinuity) {
                    playerHolder.pendingDiscontinuityReason = update.discontinuityReason
                    playerHolder.pendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val newTimeline = (update.playbackInfo as PlaybackInfo).timeline
                    val wasEmpty = playerHolder.playbackInfo.timeline.isEmpty()
                    var windowIndex = -1
                    // Moving from a non-empty timeline to an empty one resets the masking window
                    // index to -1 and the masking position to 0.
                    if (!wasEmpty && newTimeline.isEmpty()) {
                        playerHolder.maskingWindowIndex = -1
                        playerHolder.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        // checkState is given whether the playlist's child timelines match the
                        // snapshots one for one before each snapshot receives its timeline by
                        // index.
                        val list = Arrays.asList(*(newTimeline as PlaylistTimeline).timelines)
                        AudioSessionProvider.checkState(
                            list.size == playerHolder.mediaSourceHolderSnapshots.size
                        )
                        for (index in list.indices) {
                            (playerHolder.mediaSourceHolderSnapshots[index] as MediaSourceHolderSnapshot).timeline =
                                (list[index] as MediaTimeline)
                        }
                    }
                    val hasPendingDiscontinuity = playerHolder.pendingDiscontinuity
                    // positionUs keeps this start value and windowIndex stays -1 unless a pending
                    // discontinuity turns out to be real.
                    var positionUs = -9223372036854775807L
                    var discontinuity = true
                    if (hasPendingDiscontinuity) {
                        val info = update.playbackInfo as PlaybackInfo
                        val bothEmpty = info.timeline.isEmpty() && playerHolder.playbackInfo.timeline.isEmpty()
                        val samePeriod = info.mediaPeriodId.equals(playerHolder.playbackInfo.mediaPeriodId)
                        val samePosition = info.requestedPositionUs == playerHolder.playbackInfo.positionUs
                        // A pending discontinuity is dropped when both timelines are empty, or
                        // when the period is unchanged and the requested position equals the
                        // current one. For example, the same period id with 5000000 requested and
                        // 5000000 current gives false.
                        if (bothEmpty || samePeriod && samePosition) {
                            discontinuity = false
                        }
                        if (discontinuity) {
                            windowIndex = playerHolder.getCurrentWindowIndexInternal()
                            // For a non-ad period in a non-empty timeline, the shared period
                            // object is filled and its window offset is added to the requested
                            // position, e.g. 2000000 plus 1000000 gives 3000000; otherwise the
                            // requested position is used as is.
                            if (!newTimeline.isEmpty() && !info.mediaPeriodId.isAd()) {
                                val periodId = info.mediaPeriodId
                                val requestedPositionUs = info.requestedPositionUs
                                val period = playerHolder.period
                                newTimeline.getPeriodByUid(periodId.periodUid, period)
                                positionUs = requestedPositionUs + period.positionInWindowUs
                            } else {
                                positionUs = info.requestedPositionUs
                            }
                        }
                    } else {
                        windowIndex = -1
                        positionUs = -9223372036854775807L
                        discontinuity = false
                    }
                    // The pending flag is cleared before applying, so the next batch starts
                    // without it; the stored reason is passed on but not reset.
                    playerHolder.pendingDiscontinuity = false
                    playerHolder.updatePlaybackInfo(
                        update.playbackInfo as PlaybackInfo, 1, discontinuity, playerHolder.pendingDiscontinuityReason,
                        positionUs, windowIndex
                    )
                }
            }


            25 -> {
                val message = payload as PlayerMessage
                val holder = target as PlayerHolder
                // markAsProcessed(true) runs in finally, so the message is marked even when
                // handleMessage throws. A PlayerException is logged and rethrown wrapped in a
                // RuntimeException, which propagates out of run.
                try {
                    synchronized(message) {
                    }
                    try {
                        message.target.handleMessage(
                            message.type, message.payload
                        )
                    } finally {
                        message.markAsProcessed(true)
                    }
                } catch (e: PlayerException) {
                    Logger.error(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.", e
                    )
                    throw RuntimeException(e)
                }
            }


            26 -> {
                val context = payload as Context
                val task = target as CompressTask
                // arguments is read positionally from index 0 to 8; a missing entry or wrong
                // element type throws here, before any reply is sent.
                val arguments = task.call.arguments as List<*>

                val bytes = arguments[0] as ByteArray
                val width = arguments[1] as Int
                val height = arguments[2] as Int
                val quality = arguments[3] as Int
                val rotation = arguments[4] as Int
                val readExif = arguments[5] as Boolean
                val formatIndex = arguments[6] as Int
                val keepExif = arguments[7] as Boolean
                val extraOption = arguments[8] as Int

                var orientation = 0
                // The orientation is read from the image metadata only when readExif is set.
                if (readExif) {
                    try {
                        orientation =
                            ExifReader(ByteArrayInputStream(bytes)).getRotationDegrees()
                    } catch (ignored: Exception) {
                        // Unreadable metadata leaves the orientation at 0
                    }
                }

                // A quarter turn swaps the requested width and height.
                val widthAdjusted: Int
                val heightAdjusted: Int
                // For example, a request of 800 by 600 with orientation 90 becomes 600 by 800,
                // while 180 keeps 800 by 600.
                if (orientation == 90 || orientation == 270) {
                    widthAdjusted = height
                    heightAdjusted = width
                } else {
                    widthAdjusted = width
                    heightAdjusted = height
                }

                // formatIndex selects a handler from the registry; a null handler is logged and
                // answered with a null reply.
                val handler = FormatRegistry.handlers[formatIndex] as ImageFormatHandler?
                if (handler == null) {
                    TextUtilsHelper.log("No support format.")
                    task.reply(null)
                } else {
                    // The caller's rotation and the metadata orientation are added without
                    // reduction, e.g. 90 plus 270 passes 360.
                    val totalRotation = rotation + orientation
                    val outputStream = ByteArrayOutputStream()
                    try {
                        handler.compress(
                            context,
                            bytes,
                            outputStream,
                            widthAdjusted,
                            heightAdjusted,
                            quality,
                            totalRotation,
                            keepExif,
                            extraOption
                        )
                        // On success the compressed bytes are the reply; any exception replies
                        // null instead, and the stack trace is printed only when LogConfig.showLog
                        // is set.
                        task.reply(outputStream.toByteArray())
                    } catch (e: Exception) {
                        if (LogConfig.showLog) {
                            e.printStackTrace()
                        }
                        task.reply(null)
                    } finally {
                        outputStream.close()
                    }
                }
            }

            27 -> {
                // A null result makes this branch do nothing.
                val result = target as MethodChannel.Result?
                result?.success(payload as Serializable?)
            }
            28 -> {
                // Opcode 28 reports a track change to the sink's playback session.
                val trackChangeEvent = payload as TrackChangeEvent
                (target as AnalyticsSink).playbackSession.reportTrackChangeEvent(trackChangeEvent)
            }
            else -> {
                val networkEvent = payload as NetworkEvent
                (target as AnalyticsSink).playbackSession.reportNetworkEvent(networkEvent)
            }
        }
    }

    /**
     * Builds an opcode 7 task, so run stores format as the bridge player's audio format.
     */
    constructor(bridge: RendererEventBridge?, format: TrackFormat?, evaluation: ReuseEvaluation?) : this(7, bridge, format)

    /**
     * Builds an opcode 9 task, so run makes future complete with listenableFuture.
     */
    constructor(future: SettableFuture<*>?, index: Int, listenableFuture: ListenableFuture<*>?) : this(9, future, listenableFuture)
}
