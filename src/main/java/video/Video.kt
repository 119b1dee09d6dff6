/*
 * Holds video player flags, an idle time, and a listener interface for video size changes, where
 * the size may be null.
 */
package video

import media.VideoSize
import player.ComponentListener
import session.AudioSessionHolder

class VideoPlayerState {
    @JvmField var needsReset = false
}

class VideoPlayerHolder(@JvmField val session: AudioSessionHolder) {
    @JvmField var idleTimeMs = 0L
}

class RendererEventBridge(@JvmField val listener: ComponentListener)

class VideoEventDispatcher(@JvmField val listener: Listener) {
    fun interface Listener {
        fun onVideoSizeChanged(size: VideoSize?)
    }
}
