// Stand-in for the Flutter embedding's FlutterActivity: a plain Activity here.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * An empty Activity here, unlike Flutter's, which creates an engine and shows Dart content.
 */
public class FlutterActivity extends Activity {
}
