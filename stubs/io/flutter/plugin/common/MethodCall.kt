// A stand-in for the Flutter embedding's MethodCall: a method name and its arguments map.
package io.flutter.plugin.common

/**
 * Flutter's arguments may be any value, not only a map.
 */
class MethodCall(val method: String, val arguments: Map<String, Any?>? = null) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
