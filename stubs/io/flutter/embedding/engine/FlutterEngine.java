package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Stand-in for the Flutter engine (outside code): holds its Dart executor. */
public class FlutterEngine {

    /**
     * Unlike Flutter's, this engine needs no Context and starts nothing.
     */
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
