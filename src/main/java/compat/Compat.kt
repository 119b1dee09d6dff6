/*
 * Looks up private Activity fields and ActivityThread methods by reflection once and keeps them in
 * ReflectionCache. Also defines a lifecycle callback that holds an activity and a token.
 */
package compat

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/** Registered while an activity is recreated below API 28; holds the recreating token. */
class ActivityLifecycleCallback(@JvmField val activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * Null until assigned; none of the callbacks here read or write it.
     */
    @JvmField var token: Any? = null

    /**
     * Every callback is empty, so registering this object changes nothing by itself.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** The platform members recreating an activity needs, null where the platform lacks them. */
object ReflectionCache {
    /**
     * Class.forName throws when the class is absent, and that fails the whole object's
     * initialization.
     */
    private val activityThread = Class.forName("android.app.ActivityThread")
    /**
     * The primitive boolean class is needed because getDeclaredMethod matches exact parameter
     * types.
     */
    private val boolean = Boolean::class.javaPrimitiveType!!

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * getDeclaredField throws when the field is missing, so these two handles are never null.
     */
    @JvmField val tokenField: Field = field("mToken")
    @JvmField val mainThreadField: Field = field("mMainThread")
    @JvmField val relaunchMethod = method(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.javaPrimitiveType!!,
        boolean, Configuration::class.java, Configuration::class.java, boolean, boolean
    )
    @JvmField val stopActivityMethod = method("performStopActivity", IBinder::class.java, boolean, String::class.java)
    @JvmField val legacyStopActivityMethod = method("performStopActivity", IBinder::class.java, boolean)

    private fun field(name: String) = Activity::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Any Throwable, including NoSuchMethodException, yields null, so each method handle must be
     * null-checked before use.
     */
    private fun method(name: String, vararg types: Class<*>): Method? = try {
        activityThread.getDeclaredMethod(name, *types).apply { isAccessible = true }
    } catch (e: Throwable) {
        null
    }
}
