/*
 * Registers the noisy-audio receiver for a component listener and records that it did so.
 */
package listeners

import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import audio.NetworkReceiver
import player.ComponentListener

class ReceiverHolder(@JvmField val context: Context, listener: ComponentListener) {
    @JvmField val receiver = NetworkReceiver(this, listener)
    @JvmField var registered = false

    fun register() {
        context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // Set only after registerReceiver returns, so a registration that throws leaves it false.
        registered = true
    }
}
