/*
 * Hands broadcasts to a task runnable and runs tasks one at a time. A new task reaches the wrapped
 * executor only when none is active or when scheduleNext is called.
 */
package core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.ArrayDeque
import java.util.concurrent.Executor
import tasks.TaskRunnable

/** Runs opcode 16 for itself on each broadcast. */
class ContextReceiver(@JvmField val owner: Any, @JvmField val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) = TaskRunnable(16, this, context).run()
}

/** Runs tasks one after another on [executor]. */
class SequentialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized override fun execute(command: Runnable) {
        tasks.add(TaskRunnable(13, this, command))
        // While a task is active, queued tasks wait; only scheduleNext hands on the next one.
        if (active == null) scheduleNext()
    }

    @Synchronized fun scheduleNext() {
        // poll returns null on an empty deque, which marks the executor idle so the next execute
        // starts at once.
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
