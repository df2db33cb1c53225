/*
 * Stand-in for the Flutter engine's BinaryMessenger (a host these machines lack): calls travel as
 * MethodCall objects instead of encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side's part: delivers a call on a channel, the answer comes through result. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
