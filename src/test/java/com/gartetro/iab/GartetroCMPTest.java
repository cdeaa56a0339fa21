/*
 * Robolectric tests that drive the SDK's public calls against the application context and its
 * default SharedPreferences. Each test starts through Sdk.init, which wipes the static config
 * first, and then checks results through the public queries, the storage object or the raw IAB
 * keys. Consent strings come from Sdk.tcString, so their purposes, vendors and vendor-list version
 * are known. Expiry and invalidation are checked at initialization, so tests run Sdk.init again
 * after saving a consent to see its effect.
 */
package com.gartetro.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.StorePreferences;
import com.gartetro.iab.internal.data.UserPreferences;
import com.gartetro.iab.internal.utils.DateUtil;
import com.gartetro.iab.model.UsprOptOut;
import com.gartetro.iab.storage.CMPStorageV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * The SDK's core: initialize, the cache, expiry, the stored consent and the queries on it.
 */
@RunWith(RobolectricTestRunner.class)
public class GartetroCMPTest {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to age consents.
     */
    private static final long DAY = 86400000L;
    /**
     * Preferences JSON in the page's shape: purpose 1 granted and 2 refused, uspr s true and sh
     * false, a rand, and in-app TCF data whose addtlConsent is compared only as given.
     */
    private static final String PREFERENCES = "{\"consent\":true,\"purposes\":{\"1\":true,\"2\":false},"
            + "\"gdprApplies\":true,\"tcfv2\":\"tc\",\"uspr\":{\"s\":true,\"sh\":false},\"cons\":{\"rand\":\"r4nd\"},"
            + "\"tcfv2InAppTCData\":{\"tcString\":\"tc\",\"addtlConsent\":\"1~89.2008\"}}";

    @Test
    public void initializeKeepsWritesAndCachesTheConfig() throws Exception {
        Application app = Sdk.init(Sdk.config(null));
        GartetroCMPConfig config = GartetroCMP.getConfig();
        assertTrue(GartetroCMP.isInitialized());
        assertTrue(GartetroCMP.getStorage() instanceof CMPStorageV2);
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(app);
        // Initialization writes the v1 flags even though the storage in use is v2.
        assertTrue(iab.getBoolean("IABConsent_CMPPresent", false));
        assertEquals("1", iab.getString("IABConsent_SubjectToGDPR", null));
        assertEquals(123, iab.getInt("IABTCF_CmpSdkID", 0));

        // When the SDK is already initialized, the cache call keeps the very same config object.
        // After forget, it rebuilds an equal one from the cache file, compared by toString.
        GartetroCMP.initializeFromCache(app);
        assertSame(config, GartetroCMP.getConfig());
        Sdk.forget();
        GartetroCMP.initializeFromCache(app);
        assertEquals(config.toString(), GartetroCMP.getConfig().toString());

        Sdk.forget();
        // With the cache file emptied, restoring leaves the SDK uninitialized, and queries answer
        // false rather than throwing.
        app.getSharedPreferences("gartetro_cmp_cache", 0).edit().clear().commit();
        GartetroCMP.initializeFromCache(app);
        assertFalse(GartetroCMP.isInitialized());
        assertFalse(GartetroCMP.isConsentGiven());
    }

    @Test
    public void initializeClearsAnExpiredConsent() throws Exception {
        long now = System.currentTimeMillis();
        Sdk.init(Sdk.config(null));
        // A consent 361 days old is past the default expiry and one 359 days old is within it.
        // Each Sdk.init checks expiry again, and an expired consent reads as an empty string.
        GartetroCMP.saveConsent("old", now - 361 * DAY);
        Sdk.init(Sdk.config(null));
        assertEquals("", GartetroCMP.getStorage().getConsentString());

        GartetroCMP.saveConsent("young", now - 359 * DAY);
        Sdk.init(Sdk.config(null));
        assertEquals("young", GartetroCMP.getStorage().getConsentString());

        GartetroCMP.saveConsent("month", now - 31 * DAY);
        // expireAfter in the JSON content overrides the default: a consent 31 days old expires
        // under a 30-day limit.
        Sdk.init(Sdk.config("{\"expireAfter\":30}"));
        assertEquals("", GartetroCMP.getStorage().getConsentString());
    }

    @Test
    public void shouldGetConsentFollowsTheStoredConsentAndTheInvalidations() throws Exception {
        // With forceConsent off, consent is wanted only until the popup has been shown once.
        Sdk.init(Sdk.config(null).forceConsent(false));
        assertTrue(GartetroCMP.shouldGetConsent());
        GartetroCMPInternal.setConsentShown(true);
        assertFalse(GartetroCMP.shouldGetConsent());
        // After re-initializing with the default config, which has forceConsent on, consent is
        // wanted again.
        Sdk.init(Sdk.config(null));
        assertTrue(GartetroCMP.shouldGetConsent());
        assertFalse(GartetroCMP.isPreferenceExpressed());

        long now = System.currentTimeMillis();
        // A readable TCF string saved ten days ago settles it without re-initializing.
        GartetroCMP.saveConsent(Sdk.tcString(new int[]{1}), now - 10 * DAY);
        assertFalse(GartetroCMP.shouldGetConsent());
        assertTrue(GartetroCMP.isPreferenceExpressed());

        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        // That consent falls before the start of today, so invalidateConsentBefore set to today
        // voids it.
        Sdk.init(Sdk.config("{\"invalidateConsentBefore\":\"" + today + "\"}"));
        assertTrue(GartetroCMP.shouldGetConsentForInvalidateConsentBefore());
        assertTrue(GartetroCMP.shouldGetConsent());
        assertFalse(GartetroCMP.isPreferenceExpressed());

        String lastMonth = new SimpleDateFormat("yyyy-MM-dd").format(now - 30 * DAY);
        // An interval from 30 days ago with an open end covers the 10-day-old consent and voids
        // it. An interval ending 30 days ago does not reach it, so it stands.
        Sdk.init(Sdk.config("{\"invalidateConsentInterval\":{\"startDate\":\"" + lastMonth + "\",\"endDate\":\"\"}}"));
        assertTrue(GartetroCMP.shouldGetConsentForInvalidateConsentInterval());
        assertTrue(GartetroCMP.shouldGetConsent());
        Sdk.init(Sdk.config("{\"invalidateConsentInterval\":{\"startDate\":\"\",\"endDate\":\"" + lastMonth + "\"}}"));
        assertFalse(GartetroCMP.shouldGetConsent());
    }

    @Test
    public void dateRulesCountWholeDaysAndRefuseUnreadableDates() throws Exception {
        // A noon timestamp shows that whole local days are compared. It is not before its own day
        // but is before the next, lies inside a one-day interval, and lies outside an interval
        // that starts the next day or ends the previous one.
        long noon = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-10 12:00").getTime();
        assertFalse(DateUtil.compareInvalidateDateWithConsentTimestamp("2024-05-10", noon));
        assertTrue(DateUtil.compareInvalidateDateWithConsentTimestamp("2024-05-11", noon));
        assertTrue(DateUtil.compareInvalidateDateWithConsentTimestamp("2024-05-10", "2024-05-10", noon));
        assertFalse(DateUtil.compareInvalidateDateWithConsentTimestamp("2024-05-11", "", noon));
        assertFalse(DateUtil.compareInvalidateDateWithConsentTimestamp("", "2024-05-09", noon));
        // A slash-separated, day-first date fails the yyyy-MM-dd pattern and throws rather than
        // yielding false.
        assertThrows(ParseException.class, () -> DateUtil.compareInvalidateDateWithConsentTimestamp("10/05/2024", noon));
    }

    @Test
    public void queriesAnswerFromTheStoredPreferences() throws Exception {
        Sdk.init(Sdk.config(null));
        // With no preferences stored, the queries answer with neutral defaults.
        assertFalse(GartetroCMP.isConsentGiven());
        assertEquals("", GartetroCMP.getRand());
        assertEquals(UsprOptOut.NOTAPPLICABLE, GartetroCMP.getSaleOptOut());

        long timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2024-05-10 13:04:05.006").getTime();
        GartetroCMPInternal.setPreferencesJson(PREFERENCES);
        GartetroCMP.saveConsent(Sdk.tcString(new int[]{1, 3, 4}, 755), timestamp);
        assertTrue(GartetroCMP.isConsentGiven());
        assertFalse(GartetroCMP.shouldGetConsent());
        // Purposes are read from the preferences JSON: 1 is true, 2 is false, and 3, which is
        // absent, is false.
        assertTrue(GartetroCMP.isPurposeEnabled(1));
        assertFalse(GartetroCMP.isPurposeEnabled(2));
        assertFalse(GartetroCMP.isPurposeEnabled(3));
        assertEquals(PREFERENCES, GartetroCMP.getPreferencesJson());
        assertEquals("r4nd", GartetroCMP.getRand());
        // The record id is the consent timestamp in local time, split by slashes down to
        // milliseconds, followed by the rand.
        assertEquals("2024/05/10/13/04/05/006/r4nd", GartetroCMP.getConsentRecordId());
        assertEquals("1~89.2008", GartetroCMP.getGoogleAdditionalConsent());
        // uspr s true gives YES, sh false gives NO, and the absent targeted-advertising key gives
        // NOTAPPLICABLE.
        assertEquals(UsprOptOut.YES, GartetroCMP.getSaleOptOut());
        assertEquals(UsprOptOut.NO, GartetroCMP.getSharingOptOut());
        assertEquals(UsprOptOut.NOTAPPLICABLE, GartetroCMP.getTargetedAdvertisingOptOut());
        // The stored string grants purposes 1, 3 and 4 and vendor 755, so both checks hold.
        assertTrue(GartetroCMP.isGooglePersonalized());
        assertTrue(GartetroCMP.getEnableAdvertiserConsentMode());

        StorePreferences store = GartetroCMP.getStorePreferences();
        assertTrue(store.consent);
        assertEquals("1~89.2008", store.gac);
        assertEquals(Map.of("s", true, "sh", false), store.uspr);

        // Without vendor 755 only advertiser consent mode stays on; with purpose 4 missing it
        // turns off too.
        GartetroCMP.saveConsent(Sdk.tcString(new int[]{1, 3, 4}), timestamp);
        assertFalse(GartetroCMP.isGooglePersonalized());
        assertTrue(GartetroCMP.getEnableAdvertiserConsentMode());
        GartetroCMP.saveConsent(Sdk.tcString(new int[]{1, 3}, 755), timestamp);
        assertFalse(GartetroCMP.getEnableAdvertiserConsentMode());

        // Under perPurposeConsent, consent is not reported as given here, and with no config at
        // all it is false too.
        Sdk.init(Sdk.config("{\"perPurposeConsent\":true}"));
        assertFalse(GartetroCMP.isConsentGiven());
        Sdk.forget();
        assertFalse(GartetroCMP.isConsentGiven());
    }

    @Test
    public void listenersAreToldUntilUnregistered() throws Exception {
        Sdk.init(Sdk.config(null));
        // The counters live in an array so the lambdas can change them.
        int[] told = new int[2];
        GartetroCMPChangeListener listener = () -> told[0]++;
        GartetroCMPCallback callback = () -> told[1]++;
        GartetroCMP.registerChangeListener(listener);
        GartetroCMP.registerCallback(callback);
        GartetroCMP.saveConsent("tc", 1);
        GartetroCMP.unregisterChangeListener(listener);
        GartetroCMP.unregisterCallback(callback);
        // Only the first save happens while both are registered, so each counter ends at 1.
        GartetroCMP.saveConsent("tc", 2);
        assertEquals(1, told[0]);
        assertEquals(1, told[1]);
    }

    @Test
    public void saveConsentAndClearData() throws Exception {
        Application app = Sdk.init(Sdk.config(null));
        GartetroCMP.saveConsent("tc", 1234L);
        // The consent string lands under the v2 TC string key, and the timestamp is kept exactly
        // as passed.
        assertEquals("tc", PreferenceManager.getDefaultSharedPreferences(app).getString("IABTCF_TCString", null));
        assertEquals(1234L, GartetroCMP.getStorage().getConsentTimestamp());
        GartetroCMPInternal.setPreferencesJson(PREFERENCES);
        GartetroCMPInternal.setPendingTask("ACCEPT", true);

        // clearData empties the whole default SharedPreferences, IAB keys included, and drops the
        // preferences JSON and pending tasks, so consent is wanted again.
        GartetroCMP.clearData();
        assertNull(GartetroCMP.getPreferencesJson());
        assertFalse(GartetroCMPInternal.getPendingTask("ACCEPT"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertTrue(GartetroCMP.shouldGetConsent());
    }

    @Test
    public void customUiDataComesBackWithThePreferences() throws Exception {
        Sdk.init(Sdk.config(null));
        GartetroCMPInternal.setPreferencesJson(PREFERENCES);
        GartetroCMP.saveConsent(Sdk.tcString(new int[]{1}), 1000L);
        // The arguments are, in order: version, id, publisher purpose restrictions, vendor
        // consents, purpose consents and special feature opt-ins.
        GartetroCMP.saveCustomUiData("3", 7, Map.of("1", "2"), Map.of("755", true), Map.of("1", true), Map.of("1", false));

        UserPreferences user = GartetroCMP.getUserPreferences();
        assertEquals("3", user.version);
        assertEquals(7, user.id);
        assertEquals(Map.of("1", "2"), user.publisherPurposeRestrictions);
        assertEquals(Map.of("755", true), user.vendorConsents);
        assertEquals(Map.of("1", true), user.purposeConsents);
        assertEquals(Map.of("1", false), user.specialFeatureOptins);
        // The timestamp comes from saveConsent, gvlVersion 42 from the encoded string, and
        // purposes, gdprApplies and in-app data from the preferences JSON.
        assertEquals(1000L, user.timestamp);
        assertEquals(42, user.gvlVersion);
        assertEquals(Map.of("1", true, "2", false), user.purposes);
        assertTrue(user.gdprApplies);
        assertEquals("1~89.2008", user.tcfv2InAppTCData.addtlConsent);
    }
}
