/*
 * Checks the custom-UI calls against a local stub server whose URL is handed to the API client
 * through a system property. Each call's outcome arrives through one CustomUIListener, which
 * completes a single future with either the JSON result or the error message. outcome() waits up
 * to 10 seconds for it. JUnit makes a new instance per test, so each test gets a fresh future and
 * server.
 */
package com.gartetro.iab.internal.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.Sdk;
import com.gartetro.iab.internal.data.UserPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.galderix.stubs.CmpStubServer;

/**
 * getVendorList and setUserPreferences against the stub of the CMP's server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomUiBackendTest {

    private CmpStubServer server;
    /**
     * complete keeps only the first value, so a second callback in the same test is ignored.
     */
    private final CompletableFuture<Object> outcome = new CompletableFuture<>();

    /** Completes with the result's JSON, or with the error's message. */
    private final CustomUIListener listener = new CustomUIListener() {
        @Override
        public void getVendorListResult(JSONObject vendorList) {
            outcome.complete(vendorList);
        }

        @Override
        public void getVendorListResultError(String error) {
            outcome.complete(error);
        }

        @Override
        public void getUserPreferencesResult(JSONObject result) {
            outcome.complete(result);
        }

        @Override
        public void getUserPreferencesResultError(String error) {
            outcome.complete(error);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and its URL goes into the property the client
        // reads.
        server = new CmpStubServer(0);
        System.setProperty(GartetroApiClient.URL_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so later tests do not reach a stopped server.
        System.clearProperty(GartetroApiClient.URL_PROPERTY);
    }

    private Object outcome() throws Exception {
        return outcome.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void getVendorListGivesTheVendorsAsked() throws Exception {
        // Asks for ids 1, 2 and 9999; the stub knows only the first two, so the unknown id is left
        // out rather than failing the call.
        GartetroCMP.getVendorList(listener, 1, 2, 9999);
        JSONObject list = (JSONObject) outcome();
        assertEquals(42, list.getInt("vendorListVersion"));
        JSONObject vendors = list.getJSONObject("vendors");
        assertEquals(2, vendors.length());
        assertEquals("Example Analytics", vendors.getJSONObject("2").getString("name"));
        assertFalse(vendors.has("9999"));
    }

    @Test
    public void getVendorListWithNoServerIsAnError() throws Exception {
        // The server is stopped before the call, so the request cannot connect and the error
        // method gets a message.
        server.stop();
        GartetroCMP.getVendorList(listener, 1);
        assertTrue(outcome() instanceof String);
    }

    @Test
    public void setUserPreferencesPostsTheRequest() throws Exception {
        Sdk.init(Sdk.config(null));
        // A saved consent string supplies gvlVersion 42, which the request carries although
        // UserPreferences sets none.
        GartetroCMP.saveConsent(Sdk.tcString(new int[]{1}), 1000L);
        UserPreferences preferences = new UserPreferences();
        preferences.gdprApplies = true;
        preferences.purposes = Map.of("1", true);
        preferences.purposeConsents = Map.of("1", true);
        preferences.vendorConsents = Map.of("755", false);
        preferences.publisherPurposeRestrictions = Map.of("2", "1");
        preferences.specialFeatureOptins = Map.of("1", true);
        GartetroCMP.setUserPreferences(listener, preferences);

        // The stub records each request body and the result equals it. The custom-UI maps go under
        // tcfv2Data as purpose, vendor, publisher and specialFeatureOptins.
        JSONObject result = (JSONObject) outcome();
        JSONObject kept = server.getUserPreferences().get(0);
        assertEquals(kept.toString(), result.toString());
        assertTrue(kept.getBoolean("gdprApplies"));
        assertTrue(kept.getJSONObject("purposes").getBoolean("1"));
        JSONObject tcfv2Data = kept.getJSONObject("tcfv2Data");
        assertEquals(42, tcfv2Data.getInt("gvlVersion"));
        assertTrue(tcfv2Data.getJSONObject("purpose").getJSONObject("consents").getBoolean("1"));
        assertFalse(tcfv2Data.getJSONObject("vendor").getJSONObject("consents").getBoolean("755"));
        assertEquals("1", tcfv2Data.getJSONObject("publisher").getJSONObject("purposeRestrictions").getString("2"));
        assertTrue(tcfv2Data.getJSONObject("specialFeatureOptins").getBoolean("1"));
    }

    @Test
    public void aServerErrorReachesTheErrorMethod() throws Exception {
        // A base URL with an unknown path makes the stub answer 404; the message names that status
        // and no request is recorded.
        System.setProperty(GartetroApiClient.URL_PROPERTY, server.getUrl() + "/missing");
        GartetroCMP.setUserPreferences(listener, new UserPreferences());
        assertTrue(((String) outcome()).contains("404"));
        assertTrue(server.getUserPreferences().isEmpty());
    }
}
