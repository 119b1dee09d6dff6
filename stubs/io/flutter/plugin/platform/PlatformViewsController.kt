// Stand-in for Flutter's PlatformViewsController: b ends the frame that platform views draw in.
package io.flutter.plugin.platform

class PlatformViewsController {
    @JvmField var frameInProgress = false

    companion object {
        @JvmStatic fun b(controller: PlatformViewsController) {
            controller.frameInProgress = false
        }
    }
}
