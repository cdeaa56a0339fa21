/*
 * Persists the config passed to initialize as one JSON string in the private gartetro_cmp_cache
 * SharedPreferences file and rebuilds it later through the Builder. saveConfig and readConfig must
 * list the same keys. readConfig requires every boolean and both ids, so a cache missing any of
 * them reads back as null rather than as a partial config.
 */
package com.gartetro.iab.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartetro.iab.GartetroCMPConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last config given to initialize, so that the SDK can start again without it.
 */
public class Cache {

    private static final String PREFERENCES_NAME = "gartetro_cmp_cache";
    private static final String CONFIG = "config";

    public static void saveConfig(Context context, GartetroCMPConfig config) {
        // Unlike getJsonConfig, this keeps cssContent, jsonContent and applyStyles, so the whole
        // config round-trips; putOpt leaves out null strings.
        JSONObject object = new JSONObject();
        try {
            object.put("gdprEnabled", config.isGDPREnabled());
            object.put("siteId", config.getSiteId());
            object.put("cookiePolicyId", config.getCookiePolicyId());
            object.put("googleAds", config.isGoogleAds());
            object.putOpt("csVersion", config.getCsVersion());
            object.put("forceConsent", config.isForceConsent());
            object.putOpt("cssContent", config.getCssContent());
            object.putOpt("jsonContent", config.getJsonContent());
            object.put("preventDismissWhenLoaded", config.isPreventDismissWhenLoaded());
            object.put("acceptIfDismissed", config.isAcceptIfDismissed());
            object.put("applyStyles", config.isApplyStyles());
            object.put("skipNoticeWhenOffline", config.getSkipNoticeWhenOffline());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Replaces any config stored before; apply persists asynchronously.
        preferences(context).edit().putString(CONFIG, object.toString()).apply();
    }

    /**
     * @return the cached config, or null when none is stored or it can't be read.
     */
    public static GartetroCMPConfig readConfig(Context context) {
        // A stored object missing a boolean or id throws JSONException, and an empty id makes
        // build throw IllegalStateException. Both end in null, so a caller cannot tell an
        // unreadable cache from an absent one.
        String json = preferences(context).getString(CONFIG, null);
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            // optString with a null fallback turns an absent csVersion, cssContent or jsonContent
            // back into null, matching putOpt leaving them out on save.
            return GartetroCMPConfig.builder()
                    .gdprEnabled(object.getBoolean("gdprEnabled"))
                    .siteId(object.getString("siteId"))
                    .cookiePolicyId(object.getString("cookiePolicyId"))
                    .googleAds(object.getBoolean("googleAds"))
                    .csVersion(object.optString("csVersion", null))
                    .forceConsent(object.getBoolean("forceConsent"))
                    .cssContent(object.optString("cssContent", null))
                    .jsonContent(object.optString("jsonContent", null))
                    .preventDismissWhenLoaded(object.getBoolean("preventDismissWhenLoaded"))
                    .acceptIfDismissed(object.getBoolean("acceptIfDismissed"))
                    .applyStyles(object.getBoolean("applyStyles"))
                    .skipNoticeWhenOffline(object.getBoolean("skipNoticeWhenOffline"))
                    .build();
        } catch (JSONException | IllegalStateException e) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
