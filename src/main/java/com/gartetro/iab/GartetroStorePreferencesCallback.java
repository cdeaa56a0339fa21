package com.gartetro.iab;

/**
 * Tells whether setStorePreferences could apply the given preferences.
 */
public interface GartetroStorePreferencesCallback {
    void onSuccess();

    void onFailure();
}
