// Stand-in for Flutter's embedding (io.flutter.embedding.android), which no registry here serves:
// an Activity that makes its engine in onCreate, hands it to configureFlutterEngine, and hands it
// to cleanUpFlutterEngine on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        cleanUpFlutterEngine(flutterEngine)
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
