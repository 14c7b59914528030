package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/** Stand-in for Flutter's Dart executor (outside code): holds the binary messenger. */
public class DartExecutor {

    /**
     * Flutter's executor needs FlutterJNI and assets; this one needs neither.
     */
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
