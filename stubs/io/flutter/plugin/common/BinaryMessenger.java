// Stand-in for Flutter's BinaryMessenger: method calls are handed over as objects, not encoded bytes.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Delivers a call to the handler of the named channel, as the Dart side would; a channel with
     * no handler answers notImplemented.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Runs the handler at once on the calling thread; Flutter delivers messages to it
            // asynchronously.
            handler.onMethodCall(call, result);
        }
    }
}
