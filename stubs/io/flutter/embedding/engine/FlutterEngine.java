// Stand-in for the Flutter engine: holds the plug-in registry and the messenger that the Dart side talks through.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins = new PluginRegistry(messenger);

    /**
     * Ignores the context; Flutter's engine uses it to load and start Dart.
     */
    public FlutterEngine(Context context) {
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }
}
