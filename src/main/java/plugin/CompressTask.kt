package plugin

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tasks.TaskRunnable

/** A compress call whose reply is posted to its result on the main looper. */
class CompressTask(@JvmField val call: MethodCall, private val result: MethodChannel.Result) {
    fun reply(value: Any?) {
        Handler(Looper.getMainLooper()).post(TaskRunnable(27, result, value))
    }
}
