// A stand-in for the Flutter embedding's MethodChannel, registering its handler on the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  /**
   * Flutter's version also accepts null to unregister.
   */
  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.setHandler(name, handler)
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }
}
