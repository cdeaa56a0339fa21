/*
 * Parses the stored preferences JSON (see GartetroCMPInternal.getPreferencesObj) into plain public
 * fields. A nested key that is absent or not an object leaves its field null, and a missing
 * top-level boolean defaults to false. Values under purposes and uspr must be booleans, or the
 * strings true and false, or the whole parse throws JSONException.
 */
package com.gartetro.iab.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The user's preferences, as the consent page answers them and as the tasks write them:
 * <pre>
 * {
 *   "consent": true,
 *   "purposes": { "1": true, "2": false },
 *   "gdprApplies": true,
 *   "tcfv2": "CP...",
 *   "uspr": { "s": false, "sh": false, "adv": false },
 *   "cons": { "rand": "k2f9a1" },
 *   "tcfv2InAppTCData": { "tcString": "CP...", "addtlConsent": "1~89.2008" }
 * }
 * </pre>
 * Every key may be left out.
 */
public class Preferences {

    /**
     * consent and gdprApplies are primitives, so a missing key reads the same as false.
     */
    public boolean consent;
    public Map<String, Boolean> purposes;
    public boolean gdprApplies;
    public String tcfv2;
    public Uspr uspr;
    public Cons cons;
    public TCData tcfv2InAppTCData;

    public static class Uspr {
        /**
         * Boxed, so a missing or null flag stays null and is distinct from false.
         */
        public Boolean s;
        public Boolean sh;
        public Boolean adv;
    }

    public static class Cons {
        public String rand;
    }

    public static class TCData {
        public String tcString;
        public String addtlConsent;
    }

    public static Preferences fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Preferences preferences = new Preferences();
        preferences.consent = object.optBoolean("consent", false);
        preferences.gdprApplies = object.optBoolean("gdprApplies", false);
        preferences.tcfv2 = optString(object, "tcfv2");

        // optJSONObject gives null both for a missing key and for a value that is not an object,
        // such as "purposes": [1], so purposes then stays null instead of the parse failing.
        JSONObject purposes = object.optJSONObject("purposes");
        if (purposes != null) {
            preferences.purposes = new HashMap<>();
            for (Iterator<String> keys = purposes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys stay strings as written ("1", "2"). A non-boolean value fails the whole
                // parse, which getPreferencesObj turns into null.
                preferences.purposes.put(key, purposes.getBoolean(key));
            }
        }

        JSONObject uspr = object.optJSONObject("uspr");
        if (uspr != null) {
            preferences.uspr = new Uspr();
            preferences.uspr.s = optBoolean(uspr, "s");
            preferences.uspr.sh = optBoolean(uspr, "sh");
            preferences.uspr.adv = optBoolean(uspr, "adv");
        }

        JSONObject cons = object.optJSONObject("cons");
        if (cons != null) {
            preferences.cons = new Cons();
            preferences.cons.rand = optString(cons, "rand");
        }

        JSONObject tcData = object.optJSONObject("tcfv2InAppTCData");
        if (tcData != null) {
            preferences.tcfv2InAppTCData = new TCData();
            preferences.tcfv2InAppTCData.tcString = optString(tcData, "tcString");
            preferences.tcfv2InAppTCData.addtlConsent = optString(tcData, "addtlConsent");
        }
        return preferences;
    }

    private static String optString(JSONObject object, String key) {
        // isNull covers both a missing key and JSON null, so either gives null rather than
        // optString's default. Other values are turned into text, so a number 5 comes back as "5".
        return object.isNull(key) ? null : object.optString(key);
    }

    private static Boolean optBoolean(JSONObject object, String key) throws JSONException {
        // Same null rule as optString; a value that is present but not a boolean throws
        // JSONException.
        return object.isNull(key) ? null : object.getBoolean(key);
    }
}
