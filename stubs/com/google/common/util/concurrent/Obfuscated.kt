// Stand-ins for two obfuscated library classes: N_2, the runnables of androidx's activity
// recreator (15 keeps the recreating token, 16 unregisters the callbacks), and D_2, a Guava
// future (l sets it from another future, i sets its value).
package com.google.common.util.concurrent

import android.app.Application
import compat.ActivityLifecycleCallback

class N_2(private val kind: Int, private val a: Any, private val b: Any) : Runnable {
    override fun run() {
        if (kind == 15) (a as ActivityLifecycleCallback).token = b
        else (a as Application).unregisterActivityLifecycleCallbacks(b as Application.ActivityLifecycleCallbacks)
    }
}

class D_2 : AbstractFuture<Any?>() {
    fun l(future: ListenableFuture<*>?): Boolean = setFuture(future!!)

    fun i(value: Any?): Boolean = set(value)
}
