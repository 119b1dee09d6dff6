/*
 * Forwards lifecycle events to a target until the owner is destroyed.
 */
package observer

import activity.LifecycleTarget
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Hands each lifecycle event to [component] and stops observing on ON_DESTROY. */
class LifecycleCallback(@JvmField val kind: Int, @JvmField val component: LifecycleTarget, @JvmField val activity: LifecycleOwner) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        component.onLifecycleEvent(event)
        // Removal happens after forwarding, so the target still sees ON_DESTROY. It removes from
        // activity's lifecycle, not from source's.
        if (event == Lifecycle.Event.ON_DESTROY) activity.lifecycle.removeObserver(this)
    }
}
