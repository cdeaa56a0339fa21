/*
 * Merges the store preferences the app gave into the stored preferences JSON and saves the result
 * through AcceptConsentTask.save, using the encoder and a pending flag named SETSTOREPREFERENCES.
 * Keys the app leaves out keep their stored values. The consent string is kept, rebuilt with every
 * purpose on or off, or replaced by a given string. The optional callback hears onSuccess only
 * after save returns, and onFailure after any error has been logged.
 */
package com.gartetro.iab.internal.tasks;

import android.content.Context;
import android.util.Log;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.GartetroStorePreferencesCallback;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.storage.CMPStorage;
import com.iabtcf.decoder.TCString;
import com.iabtcf.encoder.TCStringEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.stream.IntStream;

/**
 * Applies the store preferences that GartetroCMP.setStorePreferences left
 * (GartetroCMPInternal.getStorePreferencesJson) to the stored preferences.
 */
public class SetStorePreferencesTask extends AcceptConsentTask {

    /**
     * Compared as exact strings, spaces included, so "{all:true}" is not a sentinel and would be
     * taken as a literal tcfv2 string.
     */
    private static final String ALL_TRUE = "{ all: true }";
    private static final String ALL_FALSE = "{ all: false }";

    private final GartetroStorePreferencesCallback callback;

    public SetStorePreferencesTask(Context context, GartetroCMPConfig config, CMPStorage storage) {
        this(context, config, storage, null);
    }

    public SetStorePreferencesTask(Context context, GartetroCMPConfig config, CMPStorage storage, GartetroStorePreferencesCallback callback) {
        super(context, config, storage, true, "SETSTOREPREFERENCES");
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Relies on setStorePreferences having stored JSON first; if it can't be parsed, the
            // catch below logs it and calls onFailure.
            JSONObject given = new JSONObject(GartetroCMPInternal.getStorePreferencesJson());
            String stored = GartetroCMPInternal.getPreferencesJson();
            // With nothing stored yet, the changes go into an empty object.
            JSONObject preferences = stored == null ? new JSONObject() : new JSONObject(stored);

            if (given.has("consent")) preferences.put("consent", given.getBoolean("consent"));
            // purposes "all" expands to "1" through "11": {"all":true} sets all eleven, while
            // {"2":false} changes only "2".
            apply(given.optJSONObject("purposes"), preferences, "purposes",
                    IntStream.rangeClosed(1, PURPOSE_COUNT).mapToObj(String::valueOf).toArray(String[]::new));
            // uspr "all" expands to s, sh and adv.
            apply(given.optJSONObject("uspr"), preferences, "uspr", "s", "sh", "adv");

            // Starts from the string in storage, so without tcfv2 the consent string stays the
            // same but is saved again with a new timestamp.
            String consentString = storage.getConsentString();
            String tcfv2 = given.optString("tcfv2", null);
            // An all sentinel re-encodes the current string; any other tcfv2 value replaces it
            // verbatim.
            if (ALL_TRUE.equals(tcfv2) || ALL_FALSE.equals(tcfv2)) {
                consentString = setAllPurposes(consentString, ALL_TRUE.equals(tcfv2));
            } else if (tcfv2 != null) {
                consentString = tcfv2;
            }
            if (tcfv2 != null) preferences.put("tcfv2", tcfv2);

            String gac = given.optString("gac", null);
            // Only a literal gac is stored as addtlConsent; the all sentinels leave it unchanged.
            if (gac != null && !ALL_TRUE.equals(gac) && !ALL_FALSE.equals(gac)) {
                child(preferences, "tcfv2InAppTCData").put("addtlConsent", gac);
            }

            save(preferences, consentString);
        } catch (JSONException | RuntimeException e) {
            Log.d(GartetroCMP.TAG, "SETSTOREPREFERENCES task failed", e);
            if (callback != null) callback.onFailure();
            return;
        }
        // onSuccess runs outside the try, so an exception thrown from it is never reported as
        // onFailure.
        if (callback != null) callback.onSuccess();
    }

    /**
     * Copies the given values into preferences[name]; the key "all" sets each of allKeys.
     */
    private static void apply(JSONObject given, JSONObject preferences, String name, String... allKeys) throws JSONException {
        if (given == null) return;
        JSONObject target = child(preferences, name);
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("all")) {
                // Every key in allKeys gets the same value; a value that is not a boolean throws
                // and fails the task.
                for (String each : allKeys) target.put(each, given.getBoolean(key));
            } else {
                target.put(key, given.getBoolean(key));
            }
        }
    }

    /**
     * @return the consent string with every TCF purpose on or off; a new one when none is stored.
     */
    private String setAllPurposes(String consentString, boolean enabled) {
        // An empty stored string starts a fresh encoder; otherwise the decoded string keeps its
        // vendors and other fields and only its purposes change.
        TCStringEncoder.Builder encoder = consentString.isEmpty()
                ? newEncoder()
                : TCStringEncoder.newBuilder(TCString.decode(consentString));
        // Cleared first, so with enabled false no purposes remain.
        encoder.clearPurposesConsent();
        if (enabled) {
            for (int purpose = 1; purpose <= PURPOSE_COUNT; purpose++) encoder.addPurposesConsent(purpose);
        }
        return encoder.encode();
    }
}
