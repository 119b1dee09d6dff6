// Stand-in for Flutter's FlutterEngine: holds the Dart executor whose messenger carries channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@JvmField val context: Context) {
    @JvmField val dartExecutor = DartExecutor()
}
