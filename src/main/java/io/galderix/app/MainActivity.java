/*
 * Runs the Flutter UI in a fragment-capable activity and reports to CleverTap. Lifecycle callbacks
 * are registered on the application before the activity's own creation runs, and later intents
 * delivered to this activity feed notification-click events.
 */
package io.galderix.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;

import io.flutter.embedding.android.FlutterFragmentActivity;

public class MainActivity extends FlutterFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //to set CleverTap default Activity Life cycle callbacks
        ActivityLifecycleCallback.register(this.getApplication());

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CleverTapAPI cleverTapDefaultInstance = CleverTapAPI.getDefaultInstance(this);
            // The click is pushed only on Android 12 or later when a default instance was
            // obtained; the intent's extras are passed as they arrive.
            if (cleverTapDefaultInstance != null) {
                cleverTapDefaultInstance.pushNotificationClickedEvent(intent.getExtras());
            }
        }

    }
}
