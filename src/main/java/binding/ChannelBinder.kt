/*
 * Runs channel tasks on the given executor, which decides the thread they run on.
 */
package binding

import java.util.concurrent.Executor

class ChannelBinder(private val executor: Executor) {
    fun submit(task: Runnable) = executor.execute(task)
}
