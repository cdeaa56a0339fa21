/*
 * Builds an HTML page that defines a settings object for the CMP's script and then loads that
 * script from the API base URL. It shows the page in a WebView whose JavaScript can call back into
 * the Bridge object. The intent extras made by newIntent choose the page's action, popup size and
 * purposes. When the page reports a preference, the Bridge stores the preferences JSON and the TCF
 * consent string with the current time, then closes the activity. The back key may be ignored or
 * may accept consent, depending on the config and on whether the page has said it is ready.
 */
package com.gartetro.iab.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.internal.platform.GartetroApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the CMP's consent page in a WebView and stores the answer that the page gives through the
 * "GartetroBridge" JavaScript interface.
 */
public class ConsentActivity extends Activity {

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_SMALL_POPUP = "smallPopup";
    public static final String EXTRA_PURPOSES = "purposes";
    /**
     * Also passed to the page as the settings' bridge field, so the script calls the same name the
     * WebView registers.
     */
    public static final String BRIDGE_NAME = "GartetroBridge";

    /**
     * Written on the WebView's JavaScript bridge thread and read on the UI thread in
     * onBackPressed, hence volatile; it stays false until the page calls ready.
     */
    private volatile boolean ready;

    /**
     * Purposes default to an empty string.
     */
    public static Intent newIntent(Context context, String action, boolean smallPopup) {
        return newIntent(context, action, smallPopup, "");
    }

    public static Intent newIntent(Context context, String action, boolean smallPopup, String purposes) {
        return new Intent(context, ConsentActivity.class)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_SMALL_POPUP, smallPopup)
                .putExtra(EXTRA_PURPOSES, purposes);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a process restart the SDK's static state is gone.
        GartetroCMP.initializeFromCache(this);
        // page() reads GartetroCMP.getConfig(), so the cache restore above must run before the
        // page is built.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loading, so the object already exists when the page's script first
        // runs.
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        setContentView(webView);
        // The base URL gives the inline page the API server's origin, and the script tag is built
        // from the same URL.
        webView.loadDataWithBaseURL(GartetroApiClient.getBaseUrl(), page(), "text/html", "utf-8", null);
    }

    /**
     * @return the consent page: the settings for the CMP's script, then the script itself.
     */
    private String page() {
        GartetroCMPConfig config = GartetroCMP.getConfig();
        Intent intent = getIntent();
        String preferences = GartetroCMPInternal.getPreferencesJson();
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head>")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        // CSS is injected only when the config asks for styles and has CSS; with no config the
        // page gets none.
        if (config != null && config.isApplyStyles() && config.getCssContent() != null) {
            html.append("<style>").append(config.getCssContent()).append("</style>");
        }
        // The settings script comes before the CMP's script tag, so the variable exists when that
        // script runs. JSONObject.quote turns the extras into JavaScript string literals with
        // quotes escaped, while config and preferences go in as JSON text. With no config, the
        // script path uses "current".
        html.append("<script>var gartetroSettings = {")
                .append("config: ").append(GartetroCMPInternal.getJsonConfig(config))
                .append(", action: ").append(JSONObject.quote(intent.getStringExtra(EXTRA_ACTION)))
                .append(", smallPopup: ").append(intent.getBooleanExtra(EXTRA_SMALL_POPUP, false))
                .append(", purposes: ").append(JSONObject.quote(intent.getStringExtra(EXTRA_PURPOSES)))
                .append(", preferences: ").append(preferences)
                .append(", bridge: ").append(JSONObject.quote(BRIDGE_NAME))
                .append("};</script>")
                .append("<script src=\"").append(GartetroApiClient.getBaseUrl()).append("/cs/")
                .append(config == null ? "current" : config.getCsVersion()).append("/gartetro-cmp.js\"></script>")
                .append("</head><body></body></html>");
        return html.toString();
    }

    @Override
    public void onBackPressed() {
        GartetroCMPConfig config = GartetroCMP.getConfig();
        // While the page is ready and the config forbids dismissing, back does nothing. Otherwise
        // it finishes the activity, first accepting consent when acceptIfDismissed is set; before
        // ready, back always dismisses.
        if (config != null && config.isPreventDismissWhenLoaded() && ready) return;
        if (config != null && config.isAcceptIfDismissed()) {
            GartetroCMP.accept();
        }
        super.onBackPressed();
    }

    /**
     * What the consent page calls.
     */
    public class Bridge {

        /**
         * The page has loaded.
         */
        @JavascriptInterface
        public void ready() {
            ready = true;
        }

        /**
         * The user expressed a preference.
         *
         * @param json the preferences, in the layout of {@link Preferences}.
         */
        @JavascriptInterface
        public void onPreferenceExpressed(String json) {
            // An unreadable payload skips both stores, yet the activity still closes below.
            try {
                Preferences preferences = Preferences.fromJson(json);
                // A payload without in-app TCF data, or without its tcString, saves an empty
                // consent string, which the storage reads as no consent.
                String consentString = preferences.tcfv2InAppTCData != null && preferences.tcfv2InAppTCData.tcString != null
                        ? preferences.tcfv2InAppTCData.tcString : "";
                GartetroCMPInternal.setPreferencesJson(json);
                GartetroCMPInternal.saveConsent(consentString, System.currentTimeMillis());
            } catch (JSONException e) {
                Log.d(GartetroCMP.TAG, "The page's preferences can't be read", e);
            }
            // Bridge calls arrive off the UI thread, so finish is posted to it.
            runOnUiThread(ConsentActivity.this::finish);
        }
    }
}
