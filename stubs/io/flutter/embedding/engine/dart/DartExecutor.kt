/*
 * Stand-in for Flutter's DartExecutor: it runs no Dart and only hands out the messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
