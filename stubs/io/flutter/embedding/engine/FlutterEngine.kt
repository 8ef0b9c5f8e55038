// A stand-in for the Flutter embedding's FlutterEngine and DartExecutor: the messenger that the
// method channels register on, with no Dart VM behind it.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's FlutterEngine.
 */
class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
