/*
 * Runs one deferred action chosen by opcode, casting target and payload to the types that opcode
 * expects. It can deliver a serialized value to a result channel, route an activity result to its
 * callback or store it for later, report an intent sender failure as an activity result, or notify
 * each live observer of an event.
 */
package dispatch

import android.content.Intent
import android.content.IntentSender
import activity.ComponentActivityHost
import result.ResultWrapper
import util.ListenerEvent
import util.ObserverWrapper

import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val argument: Int,
    @JvmField val opcode: Int,
    @JvmField val payload: Any?,
) : Runnable {

    override fun run() {
        when (opcode) {
            0 -> {
                (target as ResultChannelHolder).channel.deliver(argument, payload as Serializable?)
            }
            1 -> {
                val value = (payload as ResultWrapper).value
                val registry = target as ComponentActivityHost
                // An unknown request code maps to no key, so the result is dropped.
                val key = registry.requestCodeToKey[argument]
                if (key != null) {
                    val record = registry.keyToCallback[key]
                    val callback = record?.callback
                    // With no callback registered, the value is parked in keyToResult and the key
                    // leaves pendingResults.
                    if (callback == null) {
                        registry.pendingResults.remove(key)
                        registry.keyToResult[key] = value
                    } else {
                        // remove returns true only while the key is still pending, so a repeated
                        // dispatch of the same result runs the callback at most once.
                        if (registry.pendingCallbacks.remove(key)) {
                            callback.onResult(value)
                        }
                    }
                }
            }
            2 -> {
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        payload as IntentSender.SendIntentException?
                    )
                (target as ComponentActivityHost).onActivityResult(argument, 0, intent)
            }
            else -> {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so observers added or removed
                // during notification do not disturb the loop.
                for (observer in (target as CopyOnWriteArraySet<ObserverWrapper>)) {
                    if (!observer.disposed) {
                        if (argument != -1) {
                            observer.flags.add(argument)
                        }
                        observer.notified = true
                        (payload as ListenerEvent).invoke(observer.item)
                    }
                }
            }
        }
    }
}
