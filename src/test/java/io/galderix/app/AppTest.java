/*
 * Checks the app shell and the gartetro Flutter plug-in together. Before every test the manifest's
 * launcher activity is launched fresh. Tests then play the Dart side, sending MethodCalls on the
 * plug-in's channel through the engine's messenger and reading answers from a Reply. They cover
 * CleverTap registration and the notification-click push, how initializeGDPR maps its arguments
 * onto GartetroCMPConfig, which calls open ConsentActivity and with what action, reattachment
 * after a configuration change, and the query calls.
 */
package io.galderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.Sdk;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.ui.ConsentActivity;
import com.google.android.gms.common.util.zzc$$ExternalSyntheticApiModelOutline0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.galderix.gartetro_flutter.GartetroFlutterPlugin;

/**
 * The app as Android starts it, and the Dart side's calls on the plug-in's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Sdk.forget();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by the name in the launch intent and cast to MainActivity, so the
        // test fails at once if the manifest launches another activity.
        activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();
    }

    /** Plays the Dart side: sends a call on the plug-in's channel and returns the reply. */
    private Reply call(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // BinaryMessenger.invokeMethod runs the handler before returning, so a plug-in that
        // answers at once has already filled the Reply when call returns.
        activity.getFlutterEngine().getDartExecutor().invokeMethod("io.galderix.gdpr/gartetro", new MethodCall(method, arguments), reply);
        return reply;
    }

    private Reply initializeGDPR() {
        // Only siteId 1234 and cookiePolicyId 5678 are sent; all other settings take the defaults
        // checked in initializeGDPRAppliesTheArgumentsAndDefaults.
        return call("initializeGDPR", new HashMap<>(Map.of("siteId", "1234", "cookiePolicyId", "5678")));
    }

    @Test
    public void startRegistersCleverTapAndAttachesThePlugin() {
        // The launch alone must already have registered CleverTap's lifecycle callback, before any
        // channel call.
        assertTrue(ActivityLifecycleCallback.registered);
        initializeGDPR();
        call("askConsent", null);
        assertEquals(ConsentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newIntentPushesTheNotificationClickToCleverTap() throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putString("wzrk_pn", "true");
        extras.putString("wzrk_id", "campaign-1");
        // No account: there is no default instance, and nothing is pushed.
        activity.onNewIntent(new Intent().putExtras(extras));
        assertNull(CleverTapAPI.getDefaultInstance(activity));

        // Once credentials are set, the same click intent creates the default instance and must
        // lead to a Notification Clicked event.
        CleverTapAPI.changeCredentials("TEST-ACCOUNT", "TEST-TOKEN");
        CleverTapAPI.setDebugLevel(CleverTapAPI.LogLevel.VERBOSE);
        activity.onNewIntent(new Intent().putExtras(extras));
        assertNotNull(CleverTapAPI.getDefaultInstance(activity));
        // CleverTap queues the event on its own executor.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls the log for up to 10 seconds, idling the main looper between checks so work posted
        // back to it can run; when the deadline passes, assertTrue fails the test.
        while (ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Queued event: {\"evtName\":\"Notification Clicked\""))) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void initializeGDPRAppliesTheArgumentsAndDefaults() {
        Map<String, Object> arguments = new HashMap<>(Map.of("siteId", "1234", "cookiePolicyId", "5678", "cssContent", "p{}"));
        // With only siteId, cookiePolicyId and cssContent, forceConsent defaults to true and GDPR
        // and Google Ads to false, and the config reports no CSS at all.
        assertEquals(true, call("initializeGDPR", arguments).value);
        GartetroCMPConfig config = GartetroCMP.getConfig();
        assertEquals("1234", config.getSiteId());
        assertTrue(config.isForceConsent() && !config.isGDPREnabled() && !config.isGoogleAds());
        assertNull(config.getCssContent());

        // The same cssContent is sent again together with jsonContent, gdprEnabled, googleAds and
        // forceConsent=false; now the CSS is kept and applyStyles is true, although applyStyles
        // was never passed, and csVersion defaults to "current".
        arguments.putAll(Map.of("jsonContent", "{}", "gdprEnabled", true, "googleAds", true, "forceConsent", false));
        assertEquals(true, call("initializeGDPR", arguments).value);
        config = GartetroCMP.getConfig();
        assertEquals("p{}", config.getCssContent());
        assertEquals("{}", config.getJsonContent());
        assertTrue(config.isGDPREnabled() && config.isGoogleAds() && config.isApplyStyles());
        assertFalse(config.isForceConsent());
        assertEquals("current", config.getCsVersion());

        arguments.remove("siteId");
        // With siteId removed, the call must answer with error code UNAVAILABLE instead of
        // success.
        assertEquals("UNAVAILABLE", call("initializeGDPR", arguments).error);
    }

    @Test
    public void consentScreenCallsOpenConsentActivity() {
        initializeGDPR();
        // askConsent and editConsent both open with an empty action, showCookiePolicy with "cp";
        // each call must also answer success.
        String[][] cases = {{"askConsent", ""}, {"showCookiePolicy", "cp"}, {"editConsent", ""}};
        for (String[] each : cases) {
            assertTrue(call(each[0], null).answered);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(each[1], started.getStringExtra(ConsentActivity.EXTRA_ACTION));
        }
    }

    @Test
    public void reattachingAfterAConfigurationChangeOpensDialogsOnTheNewActivity() {
        initializeGDPR();
        // This plug-in gets its own messenger, so the plug-in of the launched activity plays no
        // part in this test; only the one detached and reattached here answers askConsent.
        GartetroFlutterPlugin plugin = new GartetroFlutterPlugin();
        BinaryMessenger messenger = new BinaryMessenger();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(() -> activity);
        plugin.onDetachedFromActivityForConfigChanges();
        Recreated recreated = Robolectric.buildActivity(Recreated.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        messenger.invokeMethod("io.galderix.gdpr/gartetro", new MethodCall("askConsent", null), new Reply());
        // The screen must be started from the activity given at reattachment, not from the one it
        // was first attached to.
        assertEquals(ConsentActivity.class.getName(), recreated.started.getComponent().getClassName());
    }

    /**
     * Records the intent instead of starting it, so the test can see which activity the plug-in
     * used.
     */
    public static class Recreated extends android.app.Activity {
        Intent started;

        @Override
        public void startActivity(Intent intent) {
            started = intent;
        }
    }

    @Test
    public void queriesReplyTheSdksAnswers() {
        initializeGDPR();
        assertEquals(true, call("shouldGetConsent", null).value);
        assertEquals(false, call("isConsentGiven", null).value);
        // Writing saved preferences with consent true flips both answers, with no consent screen
        // involved.
        GartetroCMPInternal.setPreferencesJson("{\"consent\":true}");
        assertEquals(false, call("shouldGetConsent", null).value);
        assertEquals(true, call("isConsentGiven", null).value);
        // A method the plug-in does not know must answer notImplemented, not an error.
        assertTrue(call("unknown", null).notImplemented);
    }

    @Test
    public void outlineHelpersMakeTheirPlatformCalls() {
        // Each call is checked by its effect: a builder made with 640 and 480 keeps width 640, the
        // loader made with an empty string keeps the given parent, and the autofill setting lands
        // on the view.
        assertNotNull(zzc$$ExternalSyntheticApiModelOutline0.m());
        assertEquals(640, zzc$$ExternalSyntheticApiModelOutline0.m(640, 480).build().getWidth());
        assertNotNull(zzc$$ExternalSyntheticApiModelOutline0.m_2());
        ClassLoader parent = getClass().getClassLoader();
        assertEquals(parent, zzc$$ExternalSyntheticApiModelOutline0.m("", parent).getParent());
        assertNotNull(zzc$$ExternalSyntheticApiModelOutline0.m(Robolectric.buildActivity(FlutterActivity.class).setup().get()));
        FlutterView view = new FlutterView(activity);
        zzc$$ExternalSyntheticApiModelOutline0.m(view, View.IMPORTANT_FOR_AUTOFILL_NO);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.getImportantForAutofill());
    }

    /**
     * answered is set only by success, so a test can tell a success whose value is null from no
     * reply at all.
     */
    static class Reply implements MethodChannel.Result {
        Object value;
        boolean answered;
        String error;
        boolean notImplemented;

        public void success(Object result) {
            value = result;
            answered = true;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept; the message and details are dropped.
            error = errorCode;
        }

        public void notImplemented() {
            notImplemented = true;
        }
    }
}
