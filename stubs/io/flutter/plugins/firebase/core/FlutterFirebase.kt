// Stand-in for the Firebase core Flutter plugin: m deletes a named app, the registry answers
// re-initialisation (a) and each registered plugin's constants for an app (b).
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

object FlutterFirebaseCorePlugin {
    @JvmStatic fun m(source: TaskCompletionSource<*>?, appName: String?) {
        @Suppress("UNCHECKED_CAST") val tcs = source as TaskCompletionSource<Any?>
        try {
            FirebaseApp.getInstance(appName!!).delete()
            tcs.setResult(null)
        } catch (e: Exception) {
            tcs.setException(e)
        }
    }
}

object FlutterFirebasePluginRegistry {
    @JvmField val plugins = HashMap<String, (FirebaseApp?) -> Any?>()

    @JvmStatic fun a(source: TaskCompletionSource<*>) {
        @Suppress("UNCHECKED_CAST") (source as TaskCompletionSource<Any?>).setResult(null)
    }

    @JvmStatic fun b(app: FirebaseApp?, source: TaskCompletionSource<Map<String?, Any?>?>?) {
        source!!.setResult(plugins.mapValues { it.value(app) })
    }
}
