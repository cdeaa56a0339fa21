/*
 * Holds what the app passes to setStorePreferences and turns it into JSON with toJson.
 * SetStorePreferencesTask later parses that JSON from GartetroCMPInternal.getStorePreferencesJson.
 */
package com.gartetro.iab.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Preferences that the app sets itself (GartetroCMP.setStorePreferences). purposes and uspr may
 * hold the key "all"; tcfv2 and gac may be "{ all: true }" or "{ all: false }".
 */
public class StorePreferences {

    public Boolean consent;
    public Map<String, Boolean> purposes;
    public String tcfv2;
    public String gac;
    public Map<String, Boolean> uspr;

    /**
     * @return the JSON that SetStorePreferencesTask reads back, with the keys that are set.
     */
    public String toJson() {
        // putOpt skips nulls, so unset fields are absent rather than JSON null: with only consent
        // set to true this gives {"consent":true}, and the task then changes only consent.
        JSONObject object = new JSONObject();
        try {
            object.putOpt("consent", consent);
            object.putOpt("purposes", purposes == null ? null : new JSONObject(purposes));
            object.putOpt("tcfv2", tcfv2);
            object.putOpt("gac", gac);
            object.putOpt("uspr", uspr == null ? null : new JSONObject(uspr));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object.toString();
    }
}
