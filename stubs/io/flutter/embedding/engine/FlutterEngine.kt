/*
 * Stand-in for the Flutter engine: it runs no Dart and holds only the executor whose messenger
 * carries the method channels.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
