package util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.util.Log
import app.dispatch.DispatchRunnable
import player.NetworkMonitorHolder
import player.SessionListener
import session.AudioSessionHolder
import support.ObjectHolder
import tasks.TaskRunnable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

fun interface ValueConsumer {
    fun accept(value: Any?)
}

fun interface ListenerEvent {
    fun invoke(item: Any?)
}

/** A listener in a listener set: the flags it has seen and whether it was notified or disposed. */
class ObserverWrapper(@JvmField val item: ValueConsumer) {
    @JvmField var disposed = false
    @JvmField var notified = false
    @JvmField val flags = ArrayList<Int>()
}

/** Kind 0 gives a new audio session id, kind 1 a new session state, to the owner's listener. */
class AudioSessionCallback(@JvmField val owner: Any, @JvmField val value: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() = (if (kind == 0) (owner as SessionListener).listener else (owner as AudioSessionHolder).listener).accept(value)
}

class MessageQueueHolder(@JvmField val handler: Handler) {
    fun post(task: Runnable) = handler.post(task)
}

class LockManagerRef(@JvmField val manager: ObjectHolder)

object Logger {
    @JvmStatic fun error(tag: String, message: String, throwable: Throwable?) = Log.e(tag, message, throwable)
}

class ReadyCallback {
    private val ready = CountDownLatch(1)

    fun notifyReady() = ready.countDown()

    fun await() = ready.await()
}

/** Keeps the current network type and tells each registered monitor of a change. */
class NetworkTypeObserver(context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val executor = Executor { mainHandler.post(it) }
    @JvmField val monitors = CopyOnWriteArrayList<NetworkMonitorHolder>()
    private var networkType = 0

    init {
        TaskRunnable(15, this, context).run()
    }

    @Synchronized fun currentType() = networkType

    fun updateNetworkType(type: Int) {
        synchronized(this) { networkType = type }
        for (monitor in monitors) mainHandler.post(DispatchRunnable(monitor, 15))
    }
}

/** Reports 5G NSA (10) for the NR override types of the display info, 4G (5) otherwise. */
class NetworkTypeTelephonyCallback(@JvmField val observer: NetworkTypeObserver) : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
        val override = info.overrideNetworkType
        val is5gNsa = override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
            override == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED || override == 4
        observer.updateNetworkType(if (is5gNsa) 10 else 5)
    }
}
