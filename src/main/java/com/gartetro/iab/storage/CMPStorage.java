/*
 * Reads and writes consent data in the app's default SharedPreferences, so the IAB-standard keys
 * and the KEY_PREFIX keys share one file. Subclasses supply only the consent string's key.
 * Everything else is shared, including decoding that string with the IAB TCF decoder for the
 * vendor-list version and the purpose checks. Custom-UI maps are kept as JSON text and rebuilt on
 * read. Each setter applies its own edit.
 */
package com.gartetro.iab.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.iabtcf.decoder.TCString;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The consent and the custom-UI values, kept in the app's default SharedPreferences beside the
 * IAB keys. The two TCF versions differ in the key that holds the consent string.
 */
public abstract class CMPStorage {

    public static final String KEY_PREFIX = "Gartetro_";
    private static final String CONSENT_TIMESTAMP = KEY_PREFIX + "ConsentTimestamp";
    private static final String CUSTOM_UI_VERSION = KEY_PREFIX + "CustomUiVersion";
    private static final String ID = KEY_PREFIX + "Id";
    private static final String PUBLISHER_PURPOSE_RESTRICTIONS = KEY_PREFIX + "PublisherPurposeRestrictions";
    private static final String VENDOR_CONSENTS = KEY_PREFIX + "VendorConsentsCustomUi";
    private static final String PURPOSE_CONSENTS = KEY_PREFIX + "PurposeConsentsCustomUi";
    private static final String SPECIAL_FEATURE_OPTINS = KEY_PREFIX + "SpecialFeatureOptinsCustomUi";
    private static final int GOOGLE_VENDOR_ID = 755;

    /**
     * Protected so subclasses can write their version-specific keys into the same file.
     */
    protected final SharedPreferences preferences;

    protected CMPStorage(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the key of the consent string for this TCF version.
     */
    protected abstract String consentStringKey();

    /**
     * An empty string means no consent; getTCString relies on this default.
     */
    public String getConsentString() {
        return preferences.getString(consentStringKey(), "");
    }

    public void setConsentString(String consentString) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        preferences.edit().putString(consentStringKey(), consentString).apply();
    }

    public long getConsentTimestamp() {
        // 0 when no consent has been saved.
        return preferences.getLong(CONSENT_TIMESTAMP, 0);
    }

    public void setConsentTimestamp(long timestamp) {
        preferences.edit().putLong(CONSENT_TIMESTAMP, timestamp).apply();
    }

    /**
     * @return the stored consent string decoded, or null when there is none or it can't be read.
     */
    private TCString getTCString() {
        String consentString = getConsentString();
        // The string is decoded afresh on every call and nothing is cached, so a new
        // setConsentString is seen at once.
        if (consentString.isEmpty()) return null;
        try {
            return TCString.decode(consentString);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the vendor-list version of the stored consent string, 0 when there is none.
     */
    public int getGvlVersion() {
        TCString tcString = getTCString();
        return tcString == null ? 0 : tcString.getVendorListVersion();
    }

    /**
     * @return true when the stored consent grants purposes 1, 3 and 4 and Google's vendor id.
     */
    public boolean isGooglePersonalized() {
        TCString tcString = getTCString();
        // All three purposes and the vendor id are required: purposes 1, 3 and 4 without vendor
        // 755 give false.
        return tcString != null && tcString.getPurposesConsent().containsAll(1, 3, 4)
                && tcString.getVendorConsent().contains(GOOGLE_VENDOR_ID);
    }

    /**
     * @return true when the stored consent grants purposes 1, 3 and 4.
     */
    public boolean enableAdvertiserConsentMode() {
        TCString tcString = getTCString();
        // The same purpose test without the vendor: purposes 1 and 3 alone give false.
        return tcString != null && tcString.getPurposesConsent().containsAll(1, 3, 4);
    }

    public String getCustomUiVersion() {
        // Unlike the consent string, an absent value reads as null.
        return preferences.getString(CUSTOM_UI_VERSION, null);
    }

    public void setCustomUiVersion(String version) {
        preferences.edit().putString(CUSTOM_UI_VERSION, version).apply();
    }

    public int getId() {
        // 0 when no id was saved.
        return preferences.getInt(ID, 0);
    }

    public void setId(int id) {
        preferences.edit().putInt(ID, id).apply();
    }

    public Map<String, String> getPublisherPurposeRestrictions() {
        return getMap(PUBLISHER_PURPOSE_RESTRICTIONS);
    }

    public void setPublisherPurposeRestrictions(Map<String, String> restrictions) {
        setMap(PUBLISHER_PURPOSE_RESTRICTIONS, restrictions);
    }

    public Map<String, Boolean> getVendorConsentsCustomUi() {
        return getMap(VENDOR_CONSENTS);
    }

    public void setVendorConsentsCustomUi(Map<String, Boolean> vendorConsents) {
        setMap(VENDOR_CONSENTS, vendorConsents);
    }

    public Map<String, Boolean> getPurposeConsentsCustomUi() {
        return getMap(PURPOSE_CONSENTS);
    }

    public void setPurposeConsentsCustomUi(Map<String, Boolean> purposeConsents) {
        setMap(PURPOSE_CONSENTS, purposeConsents);
    }

    public Map<String, Boolean> getSpecialFeatureOptinsCustomUi() {
        return getMap(SPECIAL_FEATURE_OPTINS);
    }

    public void setSpecialFeatureOptinsCustomUi(Map<String, Boolean> specialFeatureOptins) {
        setMap(SPECIAL_FEATURE_OPTINS, specialFeatureOptins);
    }

    /**
     * @return the map stored as JSON text under the key, or null when none is stored.
     */
    @SuppressWarnings("unchecked")
    private <T> Map<String, T> getMap(String key) {
        String json = preferences.getString(key, null);
        // An absent value and malformed JSON both come back as null.
        if (json == null) return null;
        Map<String, T> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // Values keep the types org.json parsed, so the cast is unchecked; for example,
                // {"755":true} reads back as a Boolean true.
                map.put(name, (T) object.get(name));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    private void setMap(String key, Map<String, ?> map) {
        // A null map stores a null string, which SharedPreferences treats as removing the key, so
        // getMap then returns null.
        preferences.edit().putString(key, map == null ? null : new JSONObject(map).toString()).apply();
    }
}
