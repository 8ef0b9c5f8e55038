// A stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: it
// creates a FlutterEngine in onCreate and hands it to configureFlutterEngine, and runs no Dart.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  /** The engine handed to [configureFlutterEngine]; the Dart side calls the channels through it. */
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine()
    flutterEngine = engine
    configureFlutterEngine(engine)
  }

  /**
   * This body is empty; Flutter's default registers the app's generated plugins.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
