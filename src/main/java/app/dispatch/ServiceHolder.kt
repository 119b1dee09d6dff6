package app.dispatch

/** Holds a service's pending work until it is run. */
class ServiceHolder {
    @JvmField val pending = ArrayList<Runnable>()

    fun runPending() {
        val work = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
        for (task in work) task.run()
    }
}
