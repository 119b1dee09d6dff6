/*
 * Robolectric tests that send activity-result codes and listener events through DispatchRunnable
 * and EventDispatcher. The host helper wires request code 7 to the key "pick", with a pending
 * callback and a pending-result slot. Dispatch kinds 0, 1 and 2 then deliver, store or cancel that
 * result.
 */
package dispatch

import activity.CallbackRecord
import activity.ComponentActivityHost
import analytics.AnalyticsEventFactory
import android.app.Instrumentation
import android.content.IntentSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import player.EventDispatcher
import result.ResultWrapper
import util.ObserverWrapper

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val results = ArrayList<Any?>()

    /**
     * Request code 7 maps to "pick". With withCallback false, the record has a null callback, so
     * results have nowhere to go and must be stored.
     */
    private fun host(withCallback: Boolean = true) = Robolectric.buildActivity(ComponentActivityHost::class.java).get().apply {
        requestCodeToKey[7] = "pick"
        keyToCallback["pick"] = CallbackRecord(if (withCallback) { value -> results.add(value) } else null)
        pendingCallbacks.add("pick")
        pendingResults["pick"] = null
    }

    @Test
    fun resultChannelDeliversToTheRegisteredCallbackOnce() {
        val channel = ResultChannelHolder(host())
        DispatchRunnable(channel, 7, 0, "photo").run()
        // The second delivery for the same code is dropped because the pending callback entry was
        // used by the first.
        DispatchRunnable(channel, 7, 0, "again").run()
        assertEquals(listOf<Any?>("photo"), results)
    }

    @Test
    fun resultWithoutCallbackIsKeptAndUnknownCodeDropped() {
        val host = host(withCallback = false)
        DispatchRunnable(host, 7, 1, ResultWrapper("photo")).run()
        // Code 8 has no mapped key, so "lost" is neither delivered nor stored.
        DispatchRunnable(host, 8, 1, ResultWrapper("lost")).run()
        assertEquals(mapOf("pick" to "photo"), host.keyToResult)
        assertFalse(host.pendingResults.containsKey("pick"))
    }

    @Test
    fun intentSenderFailureBecomesCanceledResultWithTheException() {
        val failure = IntentSender.SendIntentException("gone")
        // The send failure turns into an ActivityResult with result code 0 that carries the
        // exception in an extra.
        DispatchRunnable(host(), 7, 2, failure).run()
        val result = results.single() as Instrumentation.ActivityResult
        assertEquals(0, result.resultCode)
        assertEquals(failure, result.resultData.getSerializableExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION"))
    }

    @Test
    fun listenerEventsReachLiveHoldersAndRecordFlags() {
        val seen = ArrayList<Any?>()
        val dispatcher = EventDispatcher()
        val live = ObserverWrapper { seen.add(it) }
        val disposed = ObserverWrapper { seen.add("disposed") }.apply { disposed = true }
        dispatcher.holders.addAll(listOf(live, disposed))
        dispatcher.sendEvent(5, AnalyticsEventFactory(9))
        // Both values reach the live holder, but only flag 5 is recorded, so -1 is not stored. The
        // disposed holder is never notified.
        dispatcher.sendEvent(-1, AnalyticsEventFactory(10))
        assertEquals(listOf<Any?>(9, 10), seen)
        assertEquals(listOf(5), live.flags)
        assertTrue(live.notified)
        assertFalse(disposed.notified)
    }
}
