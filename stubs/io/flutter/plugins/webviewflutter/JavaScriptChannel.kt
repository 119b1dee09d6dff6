// Stand-in for webview_flutter's JavaScriptChannel: a posts a page's message to the channel's
// handler on the Dart side.
package io.flutter.plugins.webviewflutter

class JavaScriptChannel(@JvmField val channelName: String, @JvmField val handler: (String?) -> Unit) {
    companion object {
        @JvmStatic fun a(channel: JavaScriptChannel?, message: String?) {
            channel!!.handler(message)
        }
    }
}
