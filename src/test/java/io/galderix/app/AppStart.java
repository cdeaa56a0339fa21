/*
 * Launches the app's launcher activity under Robolectric and sends, in order, the four consent
 * calls that the Dart side would make. Each reply is printed rather than asserted, as is any
 * activity a call opened. siteId and cookiePolicyId come from system properties and are empty when
 * unset. The calls share the SDK state, so shouldGetConsent, askConsent and isConsentGiven act on
 * whatever configuration initializeGDPR applied.
 */
package io.galderix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the app as Android does, from the manifest's launcher entry, then plays the Dart side on
 * the consent channel. Run by the README's start command (siteId and cookiePolicyId given there),
 * not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher entry, and the
        // next line would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // gdprEnabled is sent as true; every other initializeGDPR option is left to its default.
        Map<String, Object> arguments = Map.of(
                "siteId", System.getProperty("siteId", ""),
                "cookiePolicyId", System.getProperty("cookiePolicyId", ""),
                "gdprEnabled", true);
        for (MethodCall call : new MethodCall[]{new MethodCall("initializeGDPR", arguments),
                new MethodCall("shouldGetConsent", null), new MethodCall("askConsent", null),
                new MethodCall("isConsentGiven", null)}) {
            activity.getFlutterEngine().getDartExecutor().invokeMethod("io.galderix.gdpr/gartetro", call, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println(call.method + " -> " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println(call.method + " -> error " + errorCode + ": " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    System.out.println(call.method + " -> not implemented");
                }
            });
            // Reads at most one started activity after each call, so an opened screen is printed
            // next to the call that opened it; getNextStartedActivity also removes it from the
            // queue.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (opened != null) {
                System.out.println(call.method + " opened " + opened.getComponent().getClassName()
                        + " " + opened.getExtras());
            }
        }
    }
}
