/*
 * Stand-in for the Flutter engine's FlutterEngine (a host these machines lack): it holds the
 * DartExecutor through which the Dart side's channel calls arrive.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
