/*
 * Adds one plug-in instance to the given Flutter engine's plug-in registry each time it is called.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new io.galderix.gartetro_flutter.GartetroFlutterPlugin());
    }
}
