/*
 * GartetroApiClient calls exactly one method per request, either the result or the error, from the
 * worker thread it starts for that request.
 */
package com.gartetro.iab.internal.platform;

import org.json.JSONObject;

/**
 * Gets the outcome of the custom-UI backend calls (GartetroCMP.getVendorList and
 * setUserPreferences), on a background thread.
 */
public interface CustomUIListener {

    void getVendorListResult(JSONObject vendorList);

    void getVendorListResultError(String error);

    void getUserPreferencesResult(JSONObject result);

    void getUserPreferencesResultError(String error);
}
