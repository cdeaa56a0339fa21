/*
 * Keeps the SDK's own state in a private SharedPreferences file named gartetro_cmp and passes
 * consent changes on to registered listeners. initialize must run first, because every read and
 * write goes through the stored application context; only getPendingTask, getPreferencesJson and
 * clearData check for it, and the other accessors throw NullPointerException before it. The
 * consent tasks call setPendingTask, setPreferencesJson and saveConsent in that order. The
 * listener lists are static copy-on-write lists, so registering or unregistering during a
 * notification leaves the loop in progress unchanged.
 */
package com.gartetro.iab.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPCallback;
import com.gartetro.iab.GartetroCMPChangeListener;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.data.Preferences;
import com.gartetro.iab.storage.CMPStorage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's own state, kept in its SharedPreferences, and the listeners of consent changes.
 */
public class GartetroCMPInternal {

    private static final String PREFERENCES_NAME = "gartetro_cmp";
    private static final String PENDING_TASK = "pending_";
    private static final String STORE_PREFERENCES_JSON = "store_preferences_json";
    private static final String PREFERENCES_JSON = "preferences_json";
    private static final String CONSENT_SHOWN = "consent_shown";

    private static final List<GartetroCMPChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private static final List<GartetroCMPCallback> callbacks = new CopyOnWriteArrayList<>();

    private static Context applicationContext;

    public static void initialize(Context context) {
        // Holds the application context rather than the caller's, so keeping it in a static field
        // does not hold on to an activity.
        applicationContext = context.getApplicationContext();
    }

    /**
     * @return the CMP configuration as JSON text: the fields of jsonContent with the config's own
     * settings added, or null for a null config.
     */
    public static String getJsonConfig(GartetroCMPConfig config) {
        // The config's own settings are put after jsonContent is parsed, so they overwrite keys of
        // the same name: jsonContent {"siteId":"x","lang":"it"} with siteId "s1" yields siteId
        // "s1" and keeps lang. cssContent and applyStyles are not written.
        if (config == null) return null;
        JSONObject object = new JSONObject();
        try {
            if (config.getJsonContent() != null) {
                try {
                    object = new JSONObject(config.getJsonContent());
                } catch (JSONException e) {
                    Log.d(GartetroCMP.TAG, "jsonContent can't be read, ignored");
                }
            }
            object.put("siteId", config.getSiteId());
            object.put("cookiePolicyId", config.getCookiePolicyId());
            object.put("gdprEnabled", config.isGDPREnabled());
            object.put("googleAds", config.isGoogleAds());
            object.put("forceConsent", config.isForceConsent());
            // putOpt leaves csVersion out when it is null instead of writing a JSON null.
            object.putOpt("csVersion", config.getCsVersion());
            object.put("preventDismissWhenLoaded", config.isPreventDismissWhenLoaded());
            object.put("acceptIfDismissed", config.isAcceptIfDismissed());
            object.put("skipNoticeWhenOffline", config.getSkipNoticeWhenOffline());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }

    public static void setPendingTask(String name, boolean pending) {
        // Keys are prefixed per task, so the ACCEPT task's flag is stored as pending_ACCEPT. apply
        // persists asynchronously, but later reads in the same process already see the new value.
        preferences().edit().putBoolean(PENDING_TASK + name, pending).apply();
    }

    public static boolean getPendingTask(String name) {
        // Returns false before initialize instead of throwing, and false for a task that was never
        // flagged.
        return applicationContext != null && preferences().getBoolean(PENDING_TASK + name, false);
    }

    public static void setStorePreferencesJson(String json) {
        preferences().edit().putString(STORE_PREFERENCES_JSON, json).apply();
    }

    public static String getStorePreferencesJson() {
        return preferences().getString(STORE_PREFERENCES_JSON, null);
    }

    /**
     * Stores the user's preferences, in the layout of {@link Preferences}.
     */
    public static void setPreferencesJson(String json) {
        preferences().edit().putString(PREFERENCES_JSON, json).apply();
    }

    public static boolean hasPreferencesJson() {
        return getPreferencesJson() != null;
    }

    public static String getPreferencesJson() {
        // Null before initialize, so hasPreferencesJson and getPreferencesObj also report nothing
        // then.
        return applicationContext == null ? null : preferences().getString(PREFERENCES_JSON, null);
    }

    /**
     * @return the stored preferences, or null when there are none or they can't be read.
     */
    public static Preferences getPreferencesObj() {
        String json = getPreferencesJson();
        if (json == null) return null;
        try {
            return Preferences.fromJson(json);
        } catch (JSONException e) {
            Log.d(GartetroCMP.TAG, "stored preferences can't be read");
            return null;
        }
    }

    public static void setConsentShown(boolean shown) {
        preferences().edit().putBoolean(CONSENT_SHOWN, shown).apply();
    }

    public static boolean getConsentShown() {
        return preferences().getBoolean(CONSENT_SHOWN, false);
    }

    /**
     * Saves the consent string and its timestamp in the current storage, then tells the listeners.
     */
    public static void saveConsent(String consentString, long timestamp) {
        // With no storage nothing is saved and no one is told. AcceptConsentTask.save clears its
        // pending flag and writes the preferences JSON before calling this, so those writes stay
        // even then.
        CMPStorage storage = GartetroCMP.getStorage();
        if (storage == null) {
            Log.d(GartetroCMP.TAG, "Storage is null when saving consent");
            return;
        }
        storage.setConsentString(consentString);
        storage.setConsentTimestamp(timestamp);
        // Change listeners always run before callbacks. A listener that throws stops the ones
        // after it, and the exception reaches the caller.
        for (GartetroCMPChangeListener listener : changeListeners) {
            listener.onConsentChanged();
        }
        for (GartetroCMPCallback callback : callbacks) {
            callback.onConsentChanged();
        }
    }

    /**
     * Removes all that the SDK stored: its own state, the consent and the IAB keys.
     */
    public static void clearData() {
        // Without initialize there is no context, so nothing is removed.
        if (applicationContext == null) return;
        preferences().edit().clear().apply();
        // The IAB keys live in the app's default SharedPreferences, which other code shares, so
        // only keys with the IAB prefixes or CMPStorage.KEY_PREFIX are removed instead of clearing
        // the whole file.
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = iab.edit();
        for (String key : iab.getAll().keySet()) {
            if (key.startsWith("IABConsent_") || key.startsWith("IABTCF_") || key.startsWith(CMPStorage.KEY_PREFIX)) {
                editor.remove(key);
            }
        }
        // All removals are gathered on one editor and applied together.
        editor.apply();
    }

    public static void registerChangeListener(GartetroCMPChangeListener listener) {
        changeListeners.add(listener);
    }

    public static void unregisterChangeListener(GartetroCMPChangeListener listener) {
        changeListeners.remove(listener);
    }

    public static void registerCallback(GartetroCMPCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterCallback(GartetroCMPCallback callback) {
        callbacks.remove(callback);
    }

    private static SharedPreferences preferences() {
        return applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
