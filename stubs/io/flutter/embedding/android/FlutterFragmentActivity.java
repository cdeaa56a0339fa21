// Stand-in for the Flutter embedding's FlutterFragmentActivity: no Flutter engine can be had here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Creates the engine, registers the app's plug-ins through its GeneratedPluginRegistrant (looked up
 * by name, as the real embedding does), attaches this activity to them and shows a FlutterView.
 */
public class FlutterFragmentActivity extends Activity {
    /**
     * Extends plain Activity here, whereas Flutter's extends FragmentActivity and keeps its engine
     * inside a FlutterFragment.
     */
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.w("FlutterFragmentActivity", "No plug-ins registered", e);
        }
        flutterEngine.getPlugins().attachToActivity(this);
        setContentView(new FlutterView(this));
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
