// A stand-in for the Flutter embedding's BinaryMessenger: it keeps each channel's handler by name
// and hands it the Dart side's calls directly, with no message encoding.
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
    handlers[channel] = handler
  }

  /** Calls the handler registered for [channel]; throws when the channel has none. */
  fun call(channel: String, call: MethodCall, result: MethodChannel.Result) {
    // Flutter's messenger instead answers Dart with an empty reply.
    handlers.getValue(channel).onMethodCall(call, result)
  }
}
