// Stand-in for Flutter's embedding (io.flutter.embedding.engine.dart), which no registry here
// serves: it holds the messenger that the Dart side sends its method calls through.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
