/*
 * Gives out one lazily fetched AudioManager and hands noisy-audio broadcasts on to the main
 * looper.
 */
package audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.dispatch.DispatchRunnable
import listeners.ReceiverHolder
import player.ComponentListener
import tasks.TaskRunnable
import util.ReadyCallback

object AudioSessionProvider {
    @JvmField var audioManager: AudioManager? = null

    /** Fetches the audio manager once, on a background thread, and waits for it. */
    @Synchronized fun audioManager(context: Context): AudioManager {
        // Returns at once when the manager is cached. @Synchronized makes concurrent first callers
        // wait for the single fetch instead of starting more threads.
        audioManager?.let { return it }
        val ready = ReadyCallback()
        Thread(TaskRunnable(12, context, ready), "AudioManager").start()
        // Blocks the calling thread until the ReadyCallback counts down.
        ready.await()
        // Throws NullPointerException if the field is still null after the wait.
        return audioManager!!
    }

    @JvmStatic fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}

/** Pauses the player when audio becomes noisy, on the main looper. */
class NetworkReceiver(@JvmField val state: ReceiverHolder, @JvmField val listener: ComponentListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            // Any other broadcast action is ignored.
            Handler(Looper.getMainLooper()).post(DispatchRunnable(this, 14))
        }
    }
}
