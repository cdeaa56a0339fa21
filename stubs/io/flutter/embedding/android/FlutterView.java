// Stand-in for the Flutter embedding's FlutterView: an empty FrameLayout, since nothing renders Dart here.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
