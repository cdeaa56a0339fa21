/*
 * Checks the consent tasks that GartetroCMP queues: accept, reject, a pending accept replayed on
 * start-up, and setStorePreferences with the rewriting it does before saving. Each test calls
 * Sdk.init with a config, triggers the task, then reads the outcome in three places: GartetroCMP's
 * queries, the stored TC string decoded by stored(), and the pending-task flags in
 * GartetroCMPInternal. The tests read results only after Sdk.awaitChange or the store-preferences
 * callback, because the tasks do not finish inside the triggering call.
 */
package com.gartetro.iab.internal.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroStorePreferencesCallback;
import com.gartetro.iab.Sdk;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.StorePreferences;
import com.iabtcf.decoder.TCString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * accept, reject and setStorePreferences, run as GartetroCMP hands them to its task manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTasksTest {

    /**
     * Decodes the stored consent string again on every call, so each check sees what the last task
     * wrote rather than an earlier decode.
     */
    private static TCString stored() {
        return TCString.decode(GartetroCMP.getStorage().getConsentString());
    }

    @Test
    public void acceptGrantsAllPurposesAndGoogle() throws Exception {
        Sdk.init(Sdk.config(null).googleAds(true));
        Sdk.awaitChange(GartetroCMP::accept);
        assertTrue(GartetroCMP.isConsentGiven());
        // Purposes 1 to 11 are checked both through isPurposeEnabled and in the decoded TC string,
        // so the in-memory preferences and the stored string must agree.
        for (int purpose = 1; purpose <= 11; purpose++) assertTrue(GartetroCMP.isPurposeEnabled(purpose));
        assertTrue(stored().getPurposesConsent().containsAll(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
        assertEquals(123, stored().getCmpId());
        // A flag left set would make the task run again on the next start, as the replay test
        // below shows.
        assertFalse(GartetroCMPInternal.getPendingTask("ACCEPT"));
        assertTrue(GartetroCMP.isGooglePersonalized());
        assertTrue(GartetroCMP.getPreferences().gdprApplies);
        assertEquals(8, GartetroCMP.getRand().length());
    }

    @Test
    public void rejectRefusesAllPurposes() throws Exception {
        Sdk.init(Sdk.config(null).googleAds(true));
        Sdk.awaitChange(GartetroCMP::reject);
        assertFalse(GartetroCMP.isConsentGiven());
        assertFalse(GartetroCMP.isPurposeEnabled(1));
        // Reject must empty the vendor consents of the TC string as well as the purpose consents,
        // not just clear the consent flag.
        assertTrue(stored().getPurposesConsent().isEmpty());
        assertTrue(stored().getVendorConsent().isEmpty());
        assertFalse(GartetroCMPInternal.getPendingTask("REJECT"));
    }

    @Test
    public void aPendingAcceptIsReplayedOnInitialize() throws Exception {
        Application app = Sdk.init(Sdk.config(null));
        // Only the flag is set and no consent is saved, so consent being given after
        // initializeFromCache can come only from replaying this pending accept.
        GartetroCMPInternal.setPendingTask("ACCEPT", true);
        Sdk.awaitChange(() -> {
            try {
                Sdk.forget();
                GartetroCMP.initializeFromCache(app);
            } catch (ReflectiveOperationException e) {
                // A failure in forget or initializeFromCache is rethrown unchecked so that it
                // fails the test.
                throw new AssertionError(e);
            }
        });
        assertTrue(GartetroCMP.isConsentGiven());
    }

    @Test
    public void setStorePreferencesNormalizesAndStores() throws Exception {
        Sdk.init(Sdk.config(null));
        StorePreferences preferences = new StorePreferences();
        preferences.consent = true;
        // Mixes a per-purpose false with all=true; the check after the call shows the task drops
        // the "1" entry and keeps only all: true.
        preferences.purposes = new HashMap<>(Map.of("1", false, "all", true));
        // Example: {s: true, all: false} comes back as s, sh and adv all false, so all=false
        // overrides the single true and is spread over every key.
        preferences.uspr = new HashMap<>(Map.of("s", true, "all", false));
        // The string "true" is rewritten to "{ all: true }" both in this object and in what
        // getStorePreferences returns.
        preferences.tcfv2 = "true";
        preferences.gac = "1~89.2008";
        CompletableFuture<Boolean> outcome = new CompletableFuture<>();
        GartetroCMP.setStorePreferences(preferences, callback(outcome));
        // The 10-second limit keeps a callback that never arrives from hanging the test.
        assertTrue(outcome.get(10, TimeUnit.SECONDS));

        assertEquals("{ all: true }", preferences.tcfv2);
        assertEquals(Map.of("all", true), preferences.purposes);
        assertTrue(GartetroCMP.isConsentGiven());
        assertTrue(GartetroCMP.isPurposeEnabled(1) && GartetroCMP.isPurposeEnabled(11));
        assertTrue(stored().getPurposesConsent().containsAll(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
        StorePreferences back = GartetroCMP.getStorePreferences();
        assertEquals("{ all: true }", back.tcfv2);
        assertEquals("1~89.2008", back.gac);
        assertEquals(Map.of("s", false, "sh", false, "adv", false), back.uspr);
        assertFalse(GartetroCMPInternal.getPendingTask("SETSTOREPREFERENCES"));

        // Only purpose 2 is set, to false, and consent is left unset; afterwards purpose 2 is off
        // while purpose 1 stays enabled.
        StorePreferences allOff = new StorePreferences();
        allOff.tcfv2 = "false";
        // A gac of "false" does not overwrite the earlier gac: getGoogleAdditionalConsent still
        // returns "1~89.2008" afterwards.
        allOff.gac = "false";
        allOff.purposes = new HashMap<>(Map.of("2", false));
        Sdk.awaitChange(() -> GartetroCMP.setStorePreferences(allOff));
        assertTrue(stored().getPurposesConsent().isEmpty());
        assertEquals("1~89.2008", GartetroCMP.getGoogleAdditionalConsent());
        assertTrue(GartetroCMP.isPurposeEnabled(1));
        assertFalse(GartetroCMP.isPurposeEnabled(2));
    }

    @Test
    public void unreadableStorePreferencesFail() throws Exception {
        Application app = Sdk.init(Sdk.config(null));
        // Saved store preferences that cannot be parsed as JSON must end in onFailure, not an
        // exception.
        GartetroCMPInternal.setStorePreferencesJson("not json");
        CompletableFuture<Boolean> outcome = new CompletableFuture<>();
        // The task is built and run directly rather than queued, and get() below has no timeout,
        // so the test hangs if run() never calls the callback.
        new SetStorePreferencesTask(app, GartetroCMP.getConfig(), GartetroCMP.getStorage(), callback(outcome)).run();
        assertFalse(outcome.get());
    }

    /**
     * Maps onSuccess to true and onFailure to false; CompletableFuture keeps only the first
     * completion, so a later callback changes nothing.
     */
    private static GartetroStorePreferencesCallback callback(CompletableFuture<Boolean> outcome) {
        return new GartetroStorePreferencesCallback() {
            @Override
            public void onSuccess() {
                outcome.complete(true);
            }

            @Override
            public void onFailure() {
                outcome.complete(false);
            }
        };
    }
}
