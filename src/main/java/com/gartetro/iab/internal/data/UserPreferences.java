/*
 * A plain holder with public fields and no logic; GartetroApiClient.setUserPreferences reads only
 * version and id from it, for its log line.
 */
package com.gartetro.iab.internal.data;

import java.util.Map;

/**
 * The user's preferences for a custom UI: the values that it saved (saveCustomUiData) with those
 * of the stored preferences.
 */
public class UserPreferences {

    /**
     * Primitive fields read 0 or false until something sets them.
     */
    public long timestamp;
    public int gvlVersion;
    public String version;
    public int id;
    public Map<String, String> publisherPurposeRestrictions;
    public Map<String, Boolean> vendorConsents;
    public Map<String, Boolean> purposeConsents;
    public Map<String, Boolean> specialFeatureOptins;

    public Map<String, Boolean> purposes;
    public boolean gdprApplies;
    public String tcfv2;
    public Preferences.TCData tcfv2InAppTCData;
}
