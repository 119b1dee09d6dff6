// Stand-in for an obfuscated library class, N_2: the runnables of androidx's activity recreator
// (15 keeps the recreating token, 16 unregisters the callbacks).
package com.google.common.util.concurrent

import android.app.Application
import compat.ActivityLifecycleCallback

class N_2(private val kind: Int, private val target: Any, private val argument: Any) : Runnable {
    override fun run() {
        if (kind == 15) (target as ActivityLifecycleCallback).token = argument
        else (target as Application).unregisterActivityLifecycleCallbacks(argument as Application.ActivityLifecycleCallbacks)
    }
}
