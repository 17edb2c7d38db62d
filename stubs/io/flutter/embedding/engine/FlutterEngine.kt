// Stand-in for Flutter's embedding (io.flutter.embedding.engine), which no registry here serves:
// an engine is only the executor whose messenger carries the Dart side's method calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
