package com.gartetro.iab;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.internal.data.Cache;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.internal.data.StorePreferences;
import com.gartetro.iab.internal.data.UserPreferences;
import com.gartetro.iab.internal.platform.CustomUIListener;
import com.gartetro.iab.internal.platform.GartetroApiClient;
import com.gartetro.iab.internal.platform.Network;
import com.gartetro.iab.internal.tasks.AcceptConsentTask;
import com.gartetro.iab.internal.tasks.RejectConsentTask;
import com.gartetro.iab.internal.tasks.SetStorePreferencesTask;
import com.gartetro.iab.internal.tasks.manager.TaskManager;
import com.gartetro.iab.internal.ui.ConsentActivity;
import com.gartetro.iab.internal.utils.DateUtil;
import com.gartetro.iab.model.SubjectToGdpr;
import com.gartetro.iab.model.UsprOptOut;
import com.gartetro.iab.storage.CMPStorage;
import com.gartetro.iab.storage.CMPStorageV1;
import com.gartetro.iab.storage.CMPStorageV2;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point; all state lives in static fields. Most methods return early, false or ""
 * until initialize or initializeFromCache has set the config.
 */
public class GartetroCMP {

    public static final String TAG = "GartetroIAB";

    private static final int SDK_ID = 123;
    private static final TaskManager taskManager = new TaskManager();

    /**
     * Held as the application context so the static field does not keep a passed-in activity
     * alive.
     */
    private static Context applicationContext;
    /**
     * A non-null config is the only marker of initialization. It is assigned only in initialize.
     */
    private static GartetroCMPConfig config;

    /**
     * -1 = not initialized
     * 1 = TCF v1
     * 2 = TCF v2
     */
    private static int tcfVersion = -1;

    /**
     * Initializes the Gartetro SDK.
     * <p>
     * This method must be called before any other Gartetro SDK methods.
     * It should be called as early as possible, preferably in the main activity onCreate method.
     * If available the export configuration is cache locally.
     *
     * @param context The application context.
     * @param config  The Gartetro configuration object.
     */
    public static void initialize(Context context, GartetroCMPConfig config) {
        Log.d(TAG, "Initializing Gartetro SDK");
        applicationContext = context.getApplicationContext();

        GartetroCMPInternal.initialize(context);
        // Must be assigned before the expiry checks below. isInitialized and getStorage depend on
        // config, and with config still null both checks return false, so stale consent would be
        // kept.
        GartetroCMP.config = config;

        // These checks run before tcfVersion is recomputed, so getStorage picks storage from the
        // previous value. On a first call that value is -1, which selects CMPStorageV2.
        if (isConsentExpired()) {
            clearData();
        }

        if (expireAfter()) {
            clearData();
        }

        // Set before runPendingTasks, because the replayed accept or reject builds its task with
        // getStorage(), which branches on tcfVersion.
        tcfVersion = initTCFVersion(config);
        initV1();
        initV2();
        runPendingTasks();
        // Saved so initializeFromCache can later restore this config without an explicit
        // initialize call.
        Cache.saveConfig(context, config);
        Log.d(TAG, "Initialized v2.8.4 tcf" + tcfVersion + "\nconfig: " + config.toString());
    }

    /**
     * Checks if the Gartetro SDK has been initialized.
     * This method can be used to verify that the initialize or initializeFromCache methods have been called.
     *
     * @return true if the SDK is initialized, false otherwise.
     */
    public static boolean isInitialized() {
        return config != null;
    }

    /**
     * Checks if the consent is expired
     *
     * true if the consent was given more than 360 days ago
     */
    private static boolean isConsentExpired(){
        CMPStorage storage = getStorage();
        if (storage == null) return false;
        long now = System.currentTimeMillis();
        long timestamp = storage.getConsentTimestamp();
        // 360 days × 86,400,000 ms = 31,104,000,000 ms. A timestamp of 0 or below means no consent
        // was stored, so it is never treated as expired.
        if(timestamp > 0 && now - timestamp > 31104000000L){
            Log.d(TAG, "Consent is expired");
            return true;
        }
        return false;
    }

    /**
     * Checks if the consent is expired because of the expireAfter parameter
     * @return true if the consent is expired
     */
    private static boolean expireAfter(){
        CMPStorage storage = getStorage();
        if (storage == null) return false;
        if (!isInitialized()) return false;
        long now = System.currentTimeMillis();
        String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
        if(jsonConfig != null && ! jsonConfig.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonConfig);
                // A missing key or -1 disables this expiry. Any parse failure is logged and
                // treated as not expired.
                int expireAfter = object.optInt("expireAfter", -1);
                if(expireAfter == -1) return false;
                long timestamp = storage.getConsentTimestamp();
                // expireAfter is in days. The long literal keeps the int day count from
                // overflowing, e.g. 30 days × 86,400,000 = 2,592,000,000 ms, which is above the
                // int range.
                if(timestamp > 0 && now - timestamp > expireAfter*86400000L){
                    Log.d(TAG, "Consent is expired because of expireAfter parameter");
                    return true;
                }

            } catch (Exception e) {
                Log.d(TAG, "expireAfter json parameter parse exception");
            }
        }
        return false;
    }

    /**
     * Initializes the Gartetro SDK from the local cache.
     *
     * Reads the Gartetro configuration from the cache and initializes the SDK with it.
     * If the SDK is already initialized, this method does nothing.
     *
     * @param context The application context.
     */
    public static void initializeFromCache(Context context ) {
        // Never overwrites an already set config. With no cached config, nothing happens.
        if (isInitialized()) return;
        GartetroCMPConfig config = Cache.readConfig(context);
        if(config != null){
            Log.d(TAG, "Loaded config from cache");
            initialize(context, config);
        }
    }


    private static void initV1() {
        CMPStorageV1 storageV1 = new CMPStorageV1(applicationContext);
        storageV1.setCmpPresentValue(true);
        storageV1.setSubjectToGdpr(config.isGDPREnabled() ? SubjectToGdpr.GDPREnabled : SubjectToGdpr.GDPRDisabled);
    }

    private static void initV2() {
        CMPStorageV2 storageV2 = new CMPStorageV2(applicationContext);
        storageV2.setSdkId(SDK_ID);
    }

    /**
     * After the later epoch-millisecond cutoff this always returns 2 and ignores the config.
     * Before that cutoff, the default is 2 or 1 depending on the earlier cutoff, and a
     * "tcfVersion" key in the JSON config overrides it. A missing config or a parse error falls
     * back to the default.
     */
    private static int initTCFVersion(GartetroCMPConfig config) {
        // if now is greater than 11-08-2020
        if(System.currentTimeMillis() >= 1597104000000L) {
            return 2;
        }

        // if now is greater than 28-07-2020
        int defaultVersion;
        if(System.currentTimeMillis() >= 1595894400000L) {
            defaultVersion = 2;
        } else {
            defaultVersion = 1;
        }

        String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
        if(jsonConfig != null && ! jsonConfig.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonConfig);
                return object.optInt("tcfVersion", defaultVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultVersion;
    }

    /**
     * Returns the Gartetro SDK configuration object.
     * @return The Gartetro SDK configuration object.
     */
    public static GartetroCMPConfig getConfig() {
        return config;
    }

    /*
     * Returns the Gartetro SDK storage object, this can be one of the following: CMPStorageV1, CMPStorageV2
     * @return The Gartetro SDK storage object or null if the SDK is not initialized.
     */
    public static CMPStorage getStorage() {
        if (!isInitialized()) return null;

        // Any value other than 1, including -1, yields CMPStorageV2. A new storage object is
        // created on every call.
        return tcfVersion == 1 ? new CMPStorageV1(applicationContext) : new CMPStorageV2(applicationContext);
    }

    /**
     * Allows to register the callback so that the consent changes event can be received
     * @param listener
     */
    public static void registerChangeListener(GartetroCMPChangeListener listener){
        GartetroCMPInternal.registerChangeListener(listener);
    }

    /**
     * Allows to remove the callback
     * @param listener
     */
    public static void unregisterChangeListener(GartetroCMPChangeListener listener){
        GartetroCMPInternal.unregisterChangeListener(listener);
    }
    /**
     * Allows to register the callback so that the consent changes event can be received
     * @param listener
     */
    public static void registerCallback(GartetroCMPCallback listener){
        GartetroCMPInternal.registerCallback(listener);
    }

    /**
     * Allows to remove the callback
     * @param listener
     */
    public static void unregisterCallback(GartetroCMPCallback listener){
        GartetroCMPInternal.unregisterCallback(listener);
    }

    @Deprecated
    public static void acceptDefaultConsent() {
        accept();
    }

    /**
     * Allows to programmatically accept the default consent.
     */
    public static void accept() {
        if (!isInitialized()) return;
        // The pending flag lets runPendingTasks replay the accept on a later initialize. It also
        // lets the legacy path of isConsentGiven report consent before the task has written a
        // consent string.
        GartetroCMPInternal.setPendingTask("ACCEPT", true);
        taskManager.addTask(new AcceptConsentTask(applicationContext, config, getStorage()));
    }

    /**
     * Allows to programmatically reject the default consent.
     */
    public static void reject() {
        if (!isInitialized()) return;
        GartetroCMPInternal.setPendingTask("REJECT", true);
        taskManager.addTask(new RejectConsentTask(applicationContext, config, getStorage()));
    }

    /**
     * It provides support for setting the StorePreferences in your applications.
     *
     * @param preferences The StorePreferences object.
     */
    public static void setStorePreferences(StorePreferences preferences ) {
        if (!isInitialized()) return;

        // The caller's object is modified in place. "true" and "false" for gac and tcfv2 are
        // rewritten to the "{ all: ... }" form, and any other value is passed through unchanged.
        if(preferences.gac != null && preferences.gac.equals("true")){
            preferences.gac = "{ all: true }";
        }
        if(preferences.gac != null && preferences.gac.equals("false")){
            preferences.gac = "{ all: false }";
        }
        if(preferences.tcfv2 != null && preferences.tcfv2.equals("true")){
            preferences.tcfv2 = "{ all: true }";
        }
        if(preferences.tcfv2 != null && preferences.tcfv2.equals("false")){
            preferences.tcfv2 = "{ all: false }";
        }

        // When "all" is present it overrides every other key, e.g. {"1": true, "all": false}
        // becomes {"all": false}. The uspr map is handled the same way.
        if(preferences.purposes != null && preferences.purposes.containsKey("all")){
            Boolean value = preferences.purposes.get("all");
            preferences.purposes.clear();
            preferences.purposes.put("all", value);
        }

        if(preferences.uspr != null && preferences.uspr.containsKey("all")){
            Boolean value = preferences.uspr.get("all");
            preferences.uspr.clear();
            preferences.uspr.put("all", value);
        }

        // Stored before the pending flag and the task. The task is built without the preferences
        // themselves.
        GartetroCMPInternal.setStorePreferencesJson(preferences.toJson());
        GartetroCMPInternal.setPendingTask("SETSTOREPREFERENCES", true);
        taskManager.addTask(new SetStorePreferencesTask(applicationContext, config, getStorage()));
    }

    /**
     * It provides support for setting the StorePreferences in your applications.
     *
     * @param preferences The StorePreferences object.
     * @param callback Callback to report wether the setStorePreference method was successful or not
     */
    public static void setStorePreferences(StorePreferences preferences, GartetroStorePreferencesCallback callback) {
        // Same normalization as the overload without a callback. Keep the two in step; only the
        // callback passed to the task differs.
        if (!isInitialized()) return;

        if(preferences.gac != null && preferences.gac.equals("true")){
            preferences.gac = "{ all: true }";
        }
        if(preferences.gac != null && preferences.gac.equals("false")){
            preferences.gac = "{ all: false }";
        }
        if(preferences.tcfv2 != null && preferences.tcfv2.equals("true")){
            preferences.tcfv2 = "{ all: true }";
        }
        if(preferences.tcfv2 != null && preferences.tcfv2.equals("false")){
            preferences.tcfv2 = "{ all: false }";
        }

        if(preferences.purposes != null && preferences.purposes.containsKey("all")){
            Boolean value = preferences.purposes.get("all");
            preferences.purposes.clear();
            preferences.purposes.put("all", value);
        }

        if(preferences.uspr != null && preferences.uspr.containsKey("all")){
            Boolean value = preferences.uspr.get("all");
            preferences.uspr.clear();
            preferences.uspr.put("all", value);
        }

        GartetroCMPInternal.setStorePreferencesJson(preferences.toJson());
        GartetroCMPInternal.setPendingTask("SETSTOREPREFERENCES", true);
        taskManager.addTask(new SetStorePreferencesTask(applicationContext, config, getStorage(), callback));
    }

    /**
     * Displays the consent preferences UI.
     * This method is used to ask the user for consent if needed.
     *
     * @param context The activity context.
     */
    public static void askConsent(Context context) {
        Log.d(TAG, "askConsent");
        // Loads the cached config so this works without an explicit initialize. If neither has
        // happened, it returns silently.
        initializeFromCache(context);

        if (!isInitialized()) return;

        if (shouldGetConsent() && canGetConsent(context)) {
            // Either invalidation reason forces the small "notice" popup even when a consent
            // string exists. Otherwise the no-argument launch decides the popup size from the
            // consent string.
            if(shouldGetConsentForInvalidateConsentBefore()){
                launchConsentActivity(context, "notice", true);
                return;
            }
            if(shouldGetConsentForInvalidateConsentInterval()){
                launchConsentActivity(context, "notice", true);
                return;
            }
            launchConsentActivity(context);
        }
    }

    private static boolean canGetConsent(Context context) {
        boolean result = true;
        // Consent is blocked only when skipNoticeWhenOffline is set and no network is available.
        if (config.getSkipNoticeWhenOffline() && !Network.isNetworkAvailable(context)) {
            result = false;
        }
        Log.d(TAG, "canGetConsent: " + result);
        return result;
    }

    /**
     * Checks if consent should be requested.
     * @return true if consent should be requested, false otherwise.
     */
    public static boolean shouldGetConsent() {
        // Because && binds tighter than ||, this reads as (initialized, no preferences JSON, empty
        // consent string, and either forceConsent or the notice not yet shown) OR either
        // invalidation check. The invalidation checks alone can make this true, and each returns
        // false while uninitialized. The isInit test comes first in its group, so getStorage() is
        // non-null there.
        boolean result = false;

        boolean isInit = isInitialized();

        /*
         * Preferences json is available, no need to show the popup.
         * It can only be edited via the open preferences.
         */
        if (isInit &&
                !GartetroCMPInternal.hasPreferencesJson() &&
                getStorage().getConsentString().isEmpty() &&
                (config.isForceConsent() || ! GartetroCMPInternal.getConsentShown()) ||
                shouldGetConsentForInvalidateConsentBefore() ||
                shouldGetConsentForInvalidateConsentInterval()) {
            result = true;
        }
        Log.d(TAG, "shouldGetConsent: " + result);

        return result;
    }

    /**
     * When previously collected the preferences map enables your applications to ascertain if
     * the IAB Purpose is currently enabled.
     *
     * @param purposeId The IAB TCFv2 purpose id.
     * @return wether or not the purpose with id purposeId is enabled
     */
    public static boolean isPurposeEnabled(int purposeId) {
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();
        if(prefs == null || prefs.purposes == null) return false;
        // Purposes are keyed by the decimal string of the id, e.g. 3 becomes "3". A missing or
        // null value counts as disabled.
        return Boolean.TRUE.equals(prefs.purposes.get(String.valueOf(purposeId)));
    }

    public static String getPreferencesJson() {
        return GartetroCMPInternal.getPreferencesJson();
    }

    /**
     * Returns the current Preferences object.
     *
     * @return The GartetroIAB.Preferences object.
     */
    public static Preferences getPreferences() {
        return GartetroCMPInternal.getPreferencesObj();
    }

    /**
     * Returns the current StorePreferences object.
     *
     * @return The GartetroIAB.StorePreferences object.
     */
    public static StorePreferences getStorePreferences() {
        StorePreferences sp = new StorePreferences();
        Preferences pref = GartetroCMPInternal.getPreferencesObj();
        if(pref != null) {
            sp.consent = pref.consent;
            if(pref.purposes != null){
                // The same map instance as in the Preferences object, not a copy.
                sp.purposes = pref.purposes;
            }
            if(pref.tcfv2 != null){
                sp.tcfv2 = pref.tcfv2;
            }
            if(pref.tcfv2InAppTCData != null && pref.tcfv2InAppTCData.addtlConsent != null){
                sp.gac = pref.tcfv2InAppTCData.addtlConsent;
            }

            // Rebuilt with only the keys s, adv and sh, each added only when its value is
            // non-null.
            if(pref.uspr != null){
                if(sp.uspr == null){
                    sp.uspr = new HashMap<String, Boolean>();
                }
                if(pref.uspr.s != null){
                    sp.uspr.put("s", pref.uspr.s);
                }
                if(pref.uspr.adv != null){
                    sp.uspr.put("adv", pref.uspr.adv);
                }
                if(pref.uspr.sh != null){
                    sp.uspr.put("sh", pref.uspr.sh);
                }
            }
        }
        return sp;
    }

    /**
     * Checks if the user has given consent.
     *
     * @return true if the user has given consent, false otherwise.
     */
    public static boolean isConsentGiven() {
        Log.d(TAG, "isConsentGiven?");

        Preferences pref = GartetroCMPInternal.getPreferencesObj();
        if(pref != null) {
            String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
            if(jsonConfig != null && !jsonConfig.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(jsonConfig);
                    // With perPurposeConsent, every stored purpose value must be true. A null map
                    // gives false, while an empty map gives true because it contains no false
                    // value. Without a config JSON, or on a parse error, the answer is false even
                    // when preferences exist.
                    boolean perPurposeConsent = object.optBoolean("perPurposeConsent", false);
                    if(perPurposeConsent) {
                        Log.d(TAG, "perPurposeConsent is true");
                        if(pref.purposes == null) return false;
                        return !pref.purposes.containsValue(false);
                    } else {
                        Log.d(TAG, "consent from json: " + pref.consent);
                        return pref.consent;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "perPurposeConsent json parameter parse exception");
                    return false;
                }
            } else {
                Log.d(TAG, "no custom config found");
                return false;
            }
        }

        boolean consentGiven;
        // Without preferences, only TCF v1 can report consent, via its stored consent string or an
        // ACCEPT, REJECT or SETSTOREPREFERENCES flag still pending. TCF v2 then always reports
        // false.
        if(tcfVersion == 1) {
            // Legacy support.
            CMPStorage storage = getStorage();
            consentGiven = !storage.getConsentString().isEmpty() ||

                           // Just pressed accept or reject:
                           GartetroCMPInternal.getPendingTask("ACCEPT") ||
                           GartetroCMPInternal.getPendingTask("REJECT") ||
                           GartetroCMPInternal.getPendingTask("SETSTOREPREFERENCES");

           Log.d(TAG, "legacy consent" + consentGiven);
        } else {
            Log.d(TAG, "no consent found");
            consentGiven = false;
        }

        return consentGiven;
    }

    /**
     * Clears all data stored by the Gartetro IAB library.
     */
    public static void clearData() {
        GartetroCMPInternal.clearData();
        Log.d(TAG, "Data cleared");
    }

    @Deprecated
    public static boolean hasConsent() {
        return isConsentGiven();
    }

    @Deprecated
    public static boolean isGooglePersonalized() {
        if (!isInitialized()) return false;
        return getStorage().isGooglePersonalized();
    }

    /**
     *
     * @return true if the advertisers band publishers and advertisers can send customized ads
     */
    public static boolean getEnableAdvertiserConsentMode(){
        if (!isInitialized()) return false;
        return getStorage().enableAdvertiserConsentMode();
    }

    @Deprecated
    public static void editConsent(Context context) {
        openPreferences(context);
    }

    /**
     * Opens the consent preferences UI.
     * This method displays the consent preferences UI to the user.
     *
     * @param context The activity context.
     */
    public static void openPreferences(Context context) {
        launchConsentActivity(context);
    }

    /**
     * Opens the consent preferences UI for the given purposes
     * This method displays the consent preferences UI to the user for the given purposes
     *
     *
     * @param context The activity context.
     * @param purposes The ids of the purposes to display.
     */
    public static void openPreferences(Context context, ArrayList<Integer> purposes) {
        launchConsentActivity(context, "open_pref", false,purposes);
    }

    @Deprecated
    public static void showCookiePolicy(Context context) {
        openCookiePolicy(context);
    }

    /**
     * Opens the cookie policy content in the consent UI.
     *
     * This method displays the cookie policy content in
     * the consent UI to the user.
     *
     * @param context The activity context.
     */
    public static void openCookiePolicy(Context context) {
        launchConsentActivity(context, "cp", false);
    }

    @Deprecated
    public static void showConsentPreferences(Context context) {
        openTcfPreferences(context);
    }

    /**
     * Opens the consent preferences in the consent UI.
     *
     * This method displays the consent preferences in
     * the consent UI to the user.
     *
     * @param context The activity context.
     */
    public static void openTcfPreferences(Context context) {
        launchConsentActivity(context, "tcf_pref", false);
    }

    @Deprecated
    public static void showVendorsPreferences(Context context) {
        openTcfVendorsPreferences(context);
    }

    /**
     * Opens the vendors details UI.
     * This method displays the vendors details UI to the user.
     *
     * @param context The activity context.
     */
    public static void openTcfVendorsPreferences(Context context) {
        launchConsentActivity(context, "vendors", false);
    }

    private static void launchConsentActivity(Context context) {
        // Evaluated before the overload loads the cached config. When nothing is initialized yet,
        // getStorage() is null here, so smallPopup is false even if the cache then initializes the
        // SDK.
        launchConsentActivity(context, "", getStorage() != null && getStorage().getConsentString().isEmpty());
    }


    private static void launchConsentActivity(Context context, String action, boolean smallPopup,ArrayList<Integer> purposes) {
        Log.d(TAG, "launchConsentActivity, action=" + action + ", smallPopup=" + smallPopup + ", purposes=" + purposes);
        initializeFromCache(context);

        if (!isInitialized()) {
            Log.d(TAG, "not initialized");
            return;
        }
        // Joins ids with commas and no trailing comma, e.g. [1, 3, 7] gives "1,3,7". An empty list
        // gives "".
        String purposesString = "";
        for(int i = 0; i < purposes.size(); i++) {
            if (i == purposes.size() - 1) {
                purposesString += String.valueOf(purposes.get(i));
                continue;
            }
            purposesString += String.valueOf(purposes.get(i)) + ",";
        }
        Intent intent = ConsentActivity.newIntent(context,action, smallPopup,purposesString);
        context.startActivity(intent);
        // Marked after starting the activity. From then on shouldGetConsent stops asking unless
        // forceConsent is set or an invalidation check applies.
        GartetroCMPInternal.setConsentShown(true);
    }

    private static void launchConsentActivity(Context context, String action, boolean smallPopup) {
        Log.d(TAG, "launchConsentActivity, action=" + action + ", smallPopup=" + smallPopup);
        initializeFromCache(context);

        if (!isInitialized()) {
            Log.d(TAG, "not initialized");
            return;
        }
        Intent intent = ConsentActivity.newIntent(context,action, smallPopup);
        context.startActivity(intent);
        GartetroCMPInternal.setConsentShown(true);
    }

    /**
     * Only ACCEPT and REJECT are replayed. A pending SETSTOREPREFERENCES is not queued again here.
     */
    private static void runPendingTasks() {
        if (GartetroCMPInternal.getPendingTask("ACCEPT")) {
            accept();
        }
        if (GartetroCMPInternal.getPendingTask("REJECT")) {
            reject();
        }
    }

    /**
     * Checks if the consent should be shown in the invalidateConsentBefore case
     * @return true if the consent should be shown
     */
    public static boolean shouldGetConsentForInvalidateConsentBefore() {
        if (!isInitialized()) return false;

        String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
        if (jsonConfig != null && !jsonConfig.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonConfig);
                String invalidateConsentBefore = object.optString("invalidateConsentBefore", "");
                // A missing or empty date disables this check. The date comparison itself is done
                // by DateUtil.
                if(invalidateConsentBefore.equals("")) return false;
                CMPStorage storage = getStorage();
                if(storage == null) return false;
                long timestamp = storage.getConsentTimestamp();
                if(DateUtil.compareInvalidateDateWithConsentTimestamp(invalidateConsentBefore, timestamp)) {
                    Log.d(TAG, "should ask consent because of invalidateConsentBefore json parameter");
                    return true;
                }

            } catch (Exception e) {
                    Log.d(TAG, "invalidateConsentBefore json parameter parse exception");
            }
        }
        return false;
    }

    /**
     * Checks if the consent should be shown in the invalidateConsentInterval case
     * @return true if the consent should be shown
     */
    public static boolean shouldGetConsentForInvalidateConsentInterval() {

        if (!isInitialized()) return false;

        // A true result from the before-check is also returned here, so a caller testing only this
        // method sees either invalidation reason.
        if (shouldGetConsentForInvalidateConsentBefore()) return true;

        String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
        if (jsonConfig != null && !jsonConfig.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonConfig);
                // getJSONObject throws when the key is missing, and the catch turns that into
                // false. If both dates are empty the answer is also false; if only one is empty,
                // the pair is still passed to DateUtil.
                JSONObject invalidateConsentInterval = object.getJSONObject( "invalidateConsentInterval");
                String endDate = invalidateConsentInterval.optString("endDate", "");
                String startDate = invalidateConsentInterval.optString("startDate", "");
                if(endDate.equals("") && startDate.equals("")) return false;
                CMPStorage storage = getStorage();
                if(storage == null) return false;
                long timestamp = storage.getConsentTimestamp();
                if(DateUtil.compareInvalidateDateWithConsentTimestamp(startDate, endDate,timestamp)) {
                    Log.d(TAG, "should ask consent because of invalidateConsentInterval parameters");
                    return true;
                }

            } catch (Exception e) {
                Log.d(TAG, "invalidateConsentInterval json parameter parse exception");
            }
        }
        return false;
    }

    /**
     * Checks if the user has expressed his preference
     *
     * @return true if the user has expressed his preference or the new ui is used, false otherwise
     */
    public static boolean isPreferenceExpressed() {
        if(!isInitialized()) return false;

        // An empty consent string means nothing was expressed. Otherwise the answer is true unless
        // invalidateConsentBefore is set and DateUtil reports the consent as older than it. A
        // missing config or a parse error yields true.
        if(getStorage() != null && getStorage().getConsentString().isEmpty()) return false;

        String jsonConfig = GartetroCMPInternal.getJsonConfig(config);
        if (jsonConfig != null && !jsonConfig.isEmpty()) {
            try {
                JSONObject object = new JSONObject(jsonConfig);
                String invalidateConsentBefore = object.optString("invalidateConsentBefore", "");
                if (invalidateConsentBefore.equals("")) return true;
                if(getStorage() == null) return false;
                return !DateUtil.compareInvalidateDateWithConsentTimestamp(invalidateConsentBefore, getStorage().getConsentTimestamp());

            } catch (Exception e) {
                Log.d(TAG, "invalidateConsentBefore json parameter parse exception in isPreferenceExpressed method");
                return true;
            }
        }
        return true;
    }

    /**
     * Use this method to get the rand parameter
     *
     * @return random value to spot duplicate consents
     */
    public static String getRand() {
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();
        // "" when no preferences or no cons object exist.
        if(prefs == null || prefs.cons == null) return "";
        return prefs.cons.rand;
    }

    /**
     * Use this method to get the USPR sale opt out
     *
     * @return the USPR sale opt out value
     */
    public static UsprOptOut getSaleOptOut() {
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();
        // null maps to NOTAPPLICABLE, false to NO and true to YES. The two USPR getters below
        // follow the same mapping.
        if( prefs == null || prefs.uspr == null || prefs.uspr.s == null)
            return UsprOptOut.NOTAPPLICABLE;
        if( !prefs.uspr.s )
            return UsprOptOut.NO;
        if( prefs.uspr.s )
            return UsprOptOut.YES;

        return UsprOptOut.NOTAPPLICABLE;
    }

    /**
     * Use this method to get the USPR sharing opt out
     *
     * @return the USPR share opt out value
     */
    public static UsprOptOut  getSharingOptOut() {
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();
        if( prefs == null || prefs.uspr == null || prefs.uspr.sh == null)
            return UsprOptOut.NOTAPPLICABLE;
        if( !prefs.uspr.sh )
            return UsprOptOut.NO;
        else if( prefs.uspr.sh )
            return UsprOptOut.YES;

        return UsprOptOut.NOTAPPLICABLE;
    }

    /**
     * Use this method to get the USPR Targeted Advertising opt out
     *
     * @return the USPR Targeted Advertising opt out value
     */
    public static UsprOptOut  getTargetedAdvertisingOptOut() {
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();
        if( prefs == null || prefs.uspr == null || prefs.uspr.adv == null)
            return UsprOptOut.NOTAPPLICABLE;
        if( !prefs.uspr.adv )
            return UsprOptOut.NO;
        if( prefs.uspr.adv )
            return UsprOptOut.YES;

        return UsprOptOut.NOTAPPLICABLE;
    }

    /**
     * Use this method to get the self identifiable linking in case of verifiable consent as required by GDPR
     *
     * @return a string containing YYYY/MM/DD/HH/MM/SS/SSS/rand
     */
    public static String getConsentRecordId() {
        // Returns "" when uninitialized or when no consent timestamp is stored.
        if(getStorage() == null) return "";
        long timestamp = getStorage().getConsentTimestamp();
        if(timestamp == 0) return "";
        // Fields use the device's default time zone and locale. "MM" is the month and "mm" the
        // minutes. When rand is empty, the result ends with "/".
        Timestamp ts = new Timestamp(timestamp);
        String result = new SimpleDateFormat("yyyy").format(ts) + "/";
        result += new SimpleDateFormat("MM").format(ts) + "/";
        result += new SimpleDateFormat("dd").format(ts) + "/";
        result += new SimpleDateFormat("HH").format(ts) + "/";
        result += new SimpleDateFormat("mm").format(ts) + "/";
        result += new SimpleDateFormat("ss").format(ts) + "/";
        result += new SimpleDateFormat("SSS").format(ts) + "/";
        result += getRand();
        return result;
    }

    /**
     * Use this method to get the value of the Ad Technology Provider consent
     *
     * @return the value of the ATP consent
     */
    public static String getGoogleAdditionalConsent() {
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();
        // "" when no additional consent string is stored.
        if(prefs != null && prefs.tcfv2InAppTCData != null && prefs.tcfv2InAppTCData.addtlConsent != null)
            return prefs.tcfv2InAppTCData.addtlConsent;
        return "";
    }

    /**
     * Use this method to save in the storage a string and the timestamp for the consent
     */
    public static void saveConsent(String vendorConsentString, long timestamp) {
        GartetroCMPInternal.saveConsent(vendorConsentString, timestamp);
    }

    /**
     * Use this method to save in the storage the user preferences for Custom UI
     */
    public static void saveCustomUiData(String version, int id, Map<String, String> purposeRestrictions, Map<String, Boolean> vendorConsents, Map<String, Boolean> purposeConsents, Map<String, Boolean> specialFeatureOptins) {

        Log.d(TAG, "Saving Custom UI Data");
        // Each setter obtains a fresh storage object through getStorage(). When uninitialized,
        // nothing is saved.
        if(getStorage() == null) {
            Log.d(TAG, "Storage is null when saving Custom UI Data");
        } else {
            getStorage().setCustomUiVersion(version);
            getStorage().setId(id);
            getStorage().setPublisherPurposeRestrictions(purposeRestrictions);
            getStorage().setVendorConsentsCustomUi(vendorConsents);
            getStorage().setPurposeConsentsCustomUi(purposeConsents);
            getStorage().setSpecialFeatureOptinsCustomUi(specialFeatureOptins);
        }
        Log.d(TAG, "Saved Custom UI Data");
    }

    /**
     * Use this method to retrieve the vendor list from the backend.
     *
     * @param listener  the listener that will be notified of the error or of the result
     * @param ids the vendors' ids to request
     */
    public static void getVendorList(CustomUIListener listener, int... ids) {
        // A new client per call; the result or the error is delivered to the listener.
        GartetroApiClient apiClient = new GartetroApiClient();
        apiClient.listener = listener;
        apiClient.getVendorList(ids);
    }

    /**
     * Use this method to send to the server user’s consents’ and other preferences previously obtained.
     */
    public static void setUserPreferences(CustomUIListener listener, UserPreferences userPreferences) {
        GartetroApiClient apiClient = new GartetroApiClient();
        apiClient.listener = listener;
        // On a serialization error the listener is notified, and the request is still passed on
        // with whatever fields were added before the failure.
        JSONObject jsonObject = createSetUserPreferencesRequest(listener, userPreferences);

        apiClient.setUserPreferences(jsonObject, userPreferences);
    }

    private static JSONObject createSetUserPreferencesRequest(CustomUIListener listener, UserPreferences userPreferences) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Local time with millisecond precision and no zone offset in the string.
            jsonObject.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(System.currentTimeMillis()));
            jsonObject.put("gdprApplies", userPreferences.gdprApplies);

            JSONObject purposesJsonObject = new JSONObject();
            if(userPreferences.purposes != null) {
                for (Map.Entry<String, Boolean> entry : userPreferences.purposes.entrySet()) {
                    purposesJsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            jsonObject.put("purposes", purposesJsonObject);

            JSONObject tcfv2DataJsonObject = new JSONObject();
            if(getStorage() == null) {
                Log.d(TAG, "Storage is null when creating User Preferences Request");
            } else {
                // gvlVersion is left out when storage is unavailable. The other tcfv2Data sections
                // are always present and empty when their map is null.
                tcfv2DataJsonObject.put("gvlVersion", getStorage().getGvlVersion());
            }

            //purpose
            JSONObject purposeJsonObject = new JSONObject();
            JSONObject purposeConsentsJsonObject = new JSONObject();
            if(userPreferences.purposeConsents != null) {
                for (Map.Entry<String, Boolean> entry : userPreferences.purposeConsents.entrySet()) {
                    purposeConsentsJsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            purposeJsonObject.put("consents", purposeConsentsJsonObject);
            tcfv2DataJsonObject.put("purpose", purposeJsonObject);

            //vendor
            JSONObject vendorJsonObject = new JSONObject();
            JSONObject vendorConsentsJsonObject = new JSONObject();
            if(userPreferences.vendorConsents != null) {
                for (Map.Entry<String, Boolean> entry : userPreferences.vendorConsents.entrySet()) {
                    vendorConsentsJsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            vendorJsonObject.put("consents", vendorConsentsJsonObject);
            tcfv2DataJsonObject.put("vendor", vendorJsonObject);

            //publisher
            JSONObject publisherJsonObject = new JSONObject();
            JSONObject purposeRestrictionsJsonObject = new JSONObject();
            if(userPreferences.publisherPurposeRestrictions != null) {
                for(Map.Entry<String, String> entry : userPreferences.publisherPurposeRestrictions.entrySet()) {
                    purposeRestrictionsJsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            publisherJsonObject.put("purposeRestrictions", purposeRestrictionsJsonObject);
            tcfv2DataJsonObject.put("publisher", publisherJsonObject);

            //specialFeatureOptins
            JSONObject specialFeatureOptinsJsonObject = new JSONObject();
            if(userPreferences.specialFeatureOptins != null) {
                for(Map.Entry<String, Boolean> entry : userPreferences.specialFeatureOptins.entrySet()) {
                    specialFeatureOptinsJsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            tcfv2DataJsonObject.put("specialFeatureOptins", specialFeatureOptinsJsonObject);

            jsonObject.put("tcfv2Data", tcfv2DataJsonObject);

            return jsonObject;
        } catch (JSONException e) {
            listener.getUserPreferencesResultError("Error on User Preferences Request Serialization");
        }
        return jsonObject;
    }

    /**
     * Use this method to retrieve the user preferences from the SDK.
     */
    public static UserPreferences getUserPreferences() {
        // Objects.requireNonNull throws NullPointerException when the SDK is not initialized,
        // since getStorage() returns null then. When no preferences exist, the integrated fields
        // keep their defaults.
        UserPreferences result = new UserPreferences();
        Preferences prefs = GartetroCMPInternal.getPreferencesObj();

        //general
        result.timestamp = Objects.requireNonNull(getStorage()).getConsentTimestamp();
        result.gvlVersion = getStorage().getGvlVersion();
        result.version = getStorage().getCustomUiVersion();
        result.id = getStorage().getId();
        result.publisherPurposeRestrictions = getStorage().getPublisherPurposeRestrictions();
        result.vendorConsents = getStorage().getVendorConsentsCustomUi();
        result.purposeConsents = getStorage().getPurposeConsentsCustomUi();
        result.specialFeatureOptins = getStorage().getSpecialFeatureOptinsCustomUi();

        //integrated
        if(prefs != null) {
            result.purposes = prefs.purposes;
            result.gdprApplies = prefs.gdprApplies;
            result.tcfv2 = prefs.tcfv2;

            result.tcfv2InAppTCData = prefs.tcfv2InAppTCData;
        } else {
            Log.d(TAG, "Preferences is null when getting user preferences");
        }
        return result;
    }

}
