// Stand-in for Flutter's DartExecutor: the messenger through which the Dart side reaches channels.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    val binaryMessenger: BinaryMessenger get() = this
}
