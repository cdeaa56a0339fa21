/*
 * Sends two JSON requests to the CMP API, each on a new background thread, and reports through the
 * public listener field. The base address comes from a system property with a built-in default and
 * is read again on every request. Each call ends in either a result callback or an error callback,
 * never both, because only IOException and JSONException from the request lead to the error path.
 * Failures are logged before the listener is told.
 */
package com.gartetro.iab.internal.platform;

import android.util.Log;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.internal.data.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the CMP's API over HTTP, off the main thread, and hands the outcome to the listener.
 */
public class GartetroApiClient {

    /**
     * The system property that points the SDK at another address of the CMP (its API and its
     * consent-page script).
     */
    public static final String URL_PROPERTY = "gartetro.cmp.url";
    private static final String DEFAULT_URL = "https://cmp.gartetro.com";

    /**
     * Must be set before getVendorList or setUserPreferences; the worker threads read it only when
     * the request finishes.
     */
    public CustomUIListener listener;

    public static String getBaseUrl() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }

    /**
     * Asks for the vendors with the given ids; the listener gets the vendor list JSON.
     */
    public void getVendorList(int... ids) {
        // The ids become a comma list, so getVendorList(1, 7, 42) requests ids=1,7,42; with no ids
        // the query value is empty.
        StringBuilder query = new StringBuilder();
        for (int id : ids) {
            query.append(query.length() == 0 ? "" : ",").append(id);
        }
        // The query is complete before the thread starts, so the thread never reads the ids array.
        new Thread(() -> {
            try {
                listener.getVendorListResult(request("GET", "/api/vendor-list?ids=" + query, null));
            } catch (IOException | JSONException e) {
                Log.d(GartetroCMP.TAG, "getVendorList failed", e);
                listener.getVendorListResultError("Error on Vendor List Request: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Posts the user's preferences (the request that GartetroCMP made of userPreferences); the
     * listener gets what the server kept.
     */
    public void setUserPreferences(JSONObject request, UserPreferences userPreferences) {
        Log.d(GartetroCMP.TAG, "setUserPreferences, version=" + userPreferences.version + ", id=" + userPreferences.id);
        new Thread(() -> {
            try {
                // Only request is sent; userPreferences is used for the log line above.
                listener.getUserPreferencesResult(request("POST", "/api/user-preferences", request.toString()));
            } catch (IOException | JSONException e) {
                Log.d(GartetroCMP.TAG, "setUserPreferences failed", e);
                listener.getUserPreferencesResultError("Error on User Preferences Request: " + e.getMessage());
            }
        }).start();
    }

    private static JSONObject request(String method, String path, String body) throws IOException, JSONException {
        // The base URL is read on each request, so a changed system property applies to the next
        // call.
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Both limits are 10000 ms, so a server that does not answer ends in an IOException
            // after about ten seconds for the connect or the read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                // A request with a body switches to output mode and sends UTF-8 JSON, and the
                // stream is closed before the response code is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any 4xx or 5xx status becomes an IOException with a message such as "HTTP 404", so
            // the listener gets the error path without the response body.
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole body is buffered and decoded as UTF-8; a body that is not a JSON
                // object throws JSONException.
                in.transferTo(bytes);
                return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Runs on every path, errors included.
            connection.disconnect();
        }
    }
}
