/*
 * Holds a validity flag that invalidate clears.
 */
package playback

class PlaybackController {
    @JvmField var valid = true

    fun invalidate() {
        valid = false
    }
}
