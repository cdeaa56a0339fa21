/*
 * Exposes a consent-management SDK to Dart over a method channel: onMethodCall dispatches on the
 * method name, reads optional arguments with defaults, and forwards to static GartetroCMP calls.
 * The activity field, filled by the ActivityAware callbacks, is the shared state that
 * initialization and every UI call hand to the SDK. Each branch of the dispatcher replies through
 * the Result exactly once.
 */
package io.galderix.gartetro_flutter;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Bridges the "io.galderix.gdpr/gartetro" channel to GartetroCMP. The activity is set when the
 * plug-in is attached or reattached to one, and released when it is detached for good.
 */
public class GartetroFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Created in onAttachedToEngine; detaching from the engine clears its handler but keeps the
   * field.
   */
  private MethodChannel channel;
  /**
   * Null before the first attachment and after onDetachedFromActivity.
   */
  private Activity activity;


  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "io.galderix.gdpr/gartetro");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  /**
   * Leaves the old activity in place during a configuration change until the reattach callback
   * replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Any name not matched below gets notImplemented.
    if (call.method.equals("initializeGDPR")) {

      // Read without null checks and passed to the builder as they are, even when Dart omits them.
      String siteId = call.argument("siteId");
      String cookiePolicyId = call.argument("cookiePolicyId");
      String cssContent = null;
      String jsonContent = null;

      // Both overrides are optional, but the eleven-argument overload runs only when both are
      // present.
      if (call.argument("cssContent") != null) {
        cssContent = call.argument("cssContent");
      }

      if (call.argument("jsonContent") != null) {
        jsonContent = call.argument("jsonContent");
      }

      // Omitted flags default to gdprEnabled false, googleAds false and forceConsent true; a call
      // carrying only siteId and cookiePolicyId gets GDPR off, ads off and forced consent on.
      boolean isGdpr = false;
      if (call.argument("gdprEnabled") != null) {
        isGdpr = call.argument("gdprEnabled");
      }

      boolean isGoogleAds = false;
      if (call.argument("googleAds") != null) {
        isGoogleAds = call.argument("googleAds");
      }

      boolean isForceConsent = true;
      if (call.argument("forceConsent") != null) {
        isForceConsent = call.argument("forceConsent");
      }

      boolean isInitialized;
      // If only one of cssContent or jsonContent is supplied, it is dropped and the shorter
      // overload runs. Both paths fix applyStyles to true, csVersion to "current", and
      // acceptIfDismissed and preventDismissWhenLoaded to false.
      if (jsonContent != null && cssContent != null) {
        isInitialized = initializeGDPRSdk(
            siteId,
            cookiePolicyId,
            isGdpr,
            isGoogleAds,
            true,
            "current",
            isForceConsent, false,
            false,
            cssContent,
            jsonContent
        );
      } else {
        isInitialized = initializeGDPRSdk(
            siteId,
            cookiePolicyId,
            isGdpr,
            isGoogleAds,
            true,
            "current",
            isForceConsent, false,
            false
        );
      }

      // Dart receives true on success; a failure arrives as an UNAVAILABLE error with no details,
      // never as false.
      if (isInitialized) {
        result.success(isInitialized);
      } else {
        result.error("UNAVAILABLE", "Initialization Failed", null);
      }

    } else if (call.method.equals("askConsent")) {
      // UI actions reply null as soon as the SDK call returns, with no word on whether anything
      // was shown.
      askConsent();
      result.success(null);
    } else if (call.method.equals("showCookiePolicy")) {
      showCookiePolicy();
      result.success(null);
    } else if (call.method.equals("editConsent")) {
      editConsent();
      result.success(null);
    } else if (call.method.equals("isConsentGiven")) {
      // Both queries return the SDK's boolean directly, without checking that initialization
      // succeeded.
      result.success(isConsentGiven());
    } else if (call.method.equals("shouldGetConsent")) {
      result.success(shouldGetConsent());
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  /**
   * Builds the full config, including CSS and JSON content, and initializes with the stored
   * activity; any Exception from building or initializing yields false instead of propagating.
   */
  private boolean initializeGDPRSdk(
      String siteId,
      String cookiePolicyId,
      boolean gdprEnabled,
      boolean googleAds,
      boolean applyStyles,
      String csVersion,
      boolean forceConsent,
      boolean acceptIfDismissed,
      boolean preventDismissWhenLoaded,
      String cssContent,
      String jsonContent
  ) {
    try {
      GartetroCMPConfig config = GartetroCMPConfig.builder()
          .gdprEnabled(gdprEnabled)
          .siteId(siteId)
          .cookiePolicyId(cookiePolicyId)
          .googleAds(googleAds)
          .csVersion(csVersion)
          .forceConsent(forceConsent)
          .cssContent(cssContent)
          .preventDismissWhenLoaded(preventDismissWhenLoaded)
          .jsonContent(jsonContent)
          .acceptIfDismissed(acceptIfDismissed)
          .applyStyles(applyStyles)
          .build();
      // Uses the activity captured in onAttachedToActivity or onReattachedToActivityForConfigChanges.
      GartetroCMP.initialize(activity, config);
      return true;
    } catch (Exception e) {
      return false;
    }

  }

  /**
   * Identical to the eleven-argument overload except that cssContent and jsonContent are never set
   * on the builder.
   */
  private boolean initializeGDPRSdk(
      String siteId,
      String cookiePolicyId,
      boolean gdprEnabled,
      boolean googleAds,
      boolean applyStyles,
      String csVersion,
      boolean forceConsent,
      boolean acceptIfDismissed,
      boolean preventDismissWhenLoaded
  ) {
    try {
      GartetroCMPConfig config = GartetroCMPConfig.builder()
          .gdprEnabled(gdprEnabled)
          .siteId(siteId)
          .cookiePolicyId(cookiePolicyId)
          .googleAds(googleAds)
          .csVersion(csVersion)
          .forceConsent(forceConsent)
          .preventDismissWhenLoaded(preventDismissWhenLoaded)
          .acceptIfDismissed(acceptIfDismissed)
          .applyStyles(applyStyles)
          .build();
      GartetroCMP.initialize(activity, config);
      return true;
    } catch (Exception e) {
      return false;
    }

  }

  /**
   * Each UI helper passes the activity field as it stands, which is null while no activity is
   * attached.
   */
  private void askConsent() {
    GartetroCMP.askConsent(activity);
  }

  private void showCookiePolicy() {
    GartetroCMP.openCookiePolicy(activity);
  }

  private void editConsent() {
    GartetroCMP.openPreferences(activity);
  }

  private boolean isConsentGiven() {
    return GartetroCMP.isConsentGiven();
  }

  private boolean shouldGetConsent() {
    return GartetroCMP.shouldGetConsent();
  }
}
