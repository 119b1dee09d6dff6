package activity

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import dispatch.DispatchRunnable
import result.ResultWrapper

class PendingRunnable(@JvmField var action: Runnable?)

/** An action to run on an activity while it is not finishing. */
class ActivityHelper(@JvmField val activity: Activity, @JvmField val action: Runnable) {
    companion object {
        @JvmStatic fun handle(helper: ActivityHelper) {
            if (!helper.activity.isFinishing) helper.action.run()
        }
    }
}

fun interface ResultCallback {
    fun onResult(value: Any?)
}

class CallbackRecord(@JvmField val callback: ResultCallback?)

/** An activity holding an activity-result registry: keys by request code, callbacks and kept results by key. */
open class ComponentActivityHost : Activity() {
    @JvmField val requestCodeToKey = HashMap<Int, String>()
    @JvmField val keyToCallback = HashMap<String, CallbackRecord>()
    @JvmField val pendingResults = HashMap<String, Any?>()
    @JvmField val keyToResult = HashMap<String, Any?>()
    @JvmField val pendingCallbacks = ArrayList<String>()

    fun deliver(requestCode: Int, value: Any?) = DispatchRunnable(this, requestCode, 1, ResultWrapper(value)).run()

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        deliver(requestCode, Instrumentation.ActivityResult(resultCode, data))
}

/** An activity whose lifecycle is reported to a LifecycleRegistry. */
open class LifecycleActivity : Activity(), LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReportFragment.injectIfNeededIn(this)
    }
}

fun interface LifecycleTarget {
    fun onLifecycleEvent(event: Lifecycle.Event)
}
