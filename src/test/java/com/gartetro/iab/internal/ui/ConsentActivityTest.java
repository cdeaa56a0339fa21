/*
 * Drives ConsentActivity through GartetroCMP's public calls and checks two things: what reaches
 * the WebView page and what is stored when the page answers. init builds an SDK with fixed CSS,
 * applyStyles and acceptIfDismissed, plus a host Activity whose started intents started() reads
 * back. webView finds the WebView in the content view, and bridge fetches the JavaScript interface
 * that the page would call. Tests either inspect the HTML loaded into the WebView or call the
 * bridge as the page would, then check the resulting SDK state.
 */
package com.gartetro.iab.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.Sdk;
import com.gartetro.iab.internal.GartetroCMPInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The consent screen, as GartetroCMP opens it, with the test acting as the CMP's page.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    /**
     * A new host is built on each init, so after a re-init started() reads only the intents of the
     * new host.
     */
    private Activity host;

    private Application init(String jsonContent, boolean skipNoticeWhenOffline) throws Exception {
        Application app = Sdk.init(Sdk.config(jsonContent).skipNoticeWhenOffline(skipNoticeWhenOffline)
                .cssContent("body{color:#123}").applyStyles(true).acceptIfDismissed(true));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        return app;
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call reads a new one and
        // returns null when nothing more was started.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void askConsentOpensTheScreenOnlyWhenConsentIsNeeded() throws Exception {
        Application app = init(null, true);
        GartetroCMP.askConsent(host);
        Intent intent = started();
        assertEquals("", intent.getStringExtra(ConsentActivity.EXTRA_ACTION));
        assertTrue(intent.getBooleanExtra(ConsentActivity.EXTRA_SMALL_POPUP, false));

        // Saved consent that is two days old, with no invalidation date in the config, counts as
        // valid, so askConsent starts nothing.
        GartetroCMPInternal.setPreferencesJson("{\"consent\":true}");
        GartetroCMP.saveConsent("tc", System.currentTimeMillis() - 86400000L * 2);
        GartetroCMP.askConsent(host);
        assertNull(started());

        String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        // Re-initialising with invalidateConsentBefore set to today makes that two-day-old consent
        // stale, so the screen opens again, now with action "notice".
        init("{\"invalidateConsentBefore\":\"" + today + "\"}", true);
        GartetroCMP.askConsent(host);
        intent = started();
        assertEquals("notice", intent.getStringExtra(ConsentActivity.EXTRA_ACTION));
        assertTrue(intent.getBooleanExtra(ConsentActivity.EXTRA_SMALL_POPUP, false));

        // With no active network and skipNoticeWhenOffline set, askConsent opens nothing even
        // though the consent is stale.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GartetroCMP.askConsent(host);
        assertNull(started());
    }

    @Test
    public void openCallsCarryTheirActionIntoThePage() throws Exception {
        init("{\"lang\":\"it\"}", false);
        // Calls are paired by index with the actions array: openPreferences without purposes sends
        // an empty action, and with a purpose list sends "open_pref".
        List<Consumer<Activity>> calls = List.of(GartetroCMP::openPreferences,
                activity -> GartetroCMP.openPreferences(activity, new ArrayList<>(List.of(1, 3, 7))),
                GartetroCMP::openCookiePolicy, GartetroCMP::openTcfPreferences, GartetroCMP::showVendorsPreferences);
        String[] actions = {"", "open_pref", "cp", "tcf_pref", "vendors"};
        for (int i = 0; i < actions.length; i++) {
            String action = actions[i];
            calls.get(i).accept(host);
            Intent intent = started();
            assertEquals(action, intent.getStringExtra(ConsentActivity.EXTRA_ACTION));
            // Starts ConsentActivity from the intent just captured and reads the HTML last passed
            // to loadDataWithBaseURL.
            String page = webView(Robolectric.buildActivity(ConsentActivity.class, intent).setup().get()).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("action: \"" + action + "\""));
            // The lang from jsonContent must appear in the page JSON next to siteId 1234, which
            // this test never sets itself.
            assertTrue(page, page.contains("\"lang\":\"it\"") && page.contains("\"siteId\":\"1234\""));
            assertTrue(page, page.contains("<style>body{color:#123}</style>"));
            // The purpose list 1, 3, 7 must appear in the page joined by commas, as "1,3,7".
            if (action.equals("open_pref")) assertTrue(page, page.contains("purposes: \"1,3,7\""));
        }
    }

    private static ShadowWebView webView(ConsentActivity activity) {
        // Assumes the WebView is the first child of the content view; a layout that wraps it
        // breaks this cast.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** The object that the activity registered for the page to call. */
    private static ConsentActivity.Bridge bridge(ConsentActivity activity) {
        return (ConsentActivity.Bridge) webView(activity).getJavascriptInterface(ConsentActivity.BRIDGE_NAME);
    }

    @Test
    public void thePagesAnswerIsStored() throws Exception {
        init(null, false);
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class,
                ConsentActivity.newIntent(host, "", true)).setup().get();
        String tc = Sdk.tcString(new int[]{1, 2});
        // The answer carries consent, purposes and a TC string inside tcfv2InAppTCData; the stored
        // consent string must then equal that tcString exactly, with a timestamp less than 10
        // seconds old.
        Sdk.awaitChange(() -> bridge(activity).onPreferenceExpressed("{\"consent\":true,\"purposes\":{\"1\":true,\"2\":true},"
                + "\"tcfv2InAppTCData\":{\"tcString\":\"" + tc + "\"}}"));
        assertTrue(GartetroCMP.isConsentGiven());
        assertTrue(GartetroCMP.getPreferences().purposes.get("2"));
        assertEquals(tc, GartetroCMP.getStorage().getConsentString());
        assertTrue(System.currentTimeMillis() - GartetroCMP.getStorage().getConsentTimestamp() < 10000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAcceptsOrIsIgnoredOnceLoaded() throws Exception {
        init(null, false);
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class,
                ConsentActivity.newIntent(host, "", true)).setup().get();
        // Back pressed before the page is ready closes the screen and, because init set
        // acceptIfDismissed, counts as accept.
        Sdk.awaitChange(activity::onBackPressed);
        assertTrue(activity.isFinishing());
        assertTrue(GartetroCMP.isConsentGiven());

        // This config sets only preventDismissWhenLoaded; acceptIfDismissed is not set here.
        Sdk.init(Sdk.config(null).preventDismissWhenLoaded(true));
        ConsentActivity loaded = Robolectric.buildActivity(ConsentActivity.class,
                ConsentActivity.newIntent(host, "", true)).setup().get();
        // ready() marks the page as loaded, and only after that is back ignored and the activity
        // left open.
        bridge(loaded).ready();
        loaded.onBackPressed();
        assertFalse(loaded.isFinishing());
    }
}
