/*
 * Builds consent with every TCF purpose either on or off, encodes a TCF v2 string with the IAB
 * encoder, and stores both through GartetroCMPInternal. run fills a preferences JSON, newEncoder
 * supplies the encoder, and save clears the pending flag, writes the preferences and saves the
 * consent, in that order. Subclasses either reuse the package constructor's accepted flag and task
 * name, or override run and still finish through save.
 */
package com.gartetro.iab.internal.tasks;

import android.content.Context;
import android.util.Log;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.internal.GartetroCMPInternal;
import com.gartetro.iab.storage.CMPStorage;
import com.gartetro.iab.storage.CMPStorageV2;
import com.iabtcf.encoder.TCStringEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.util.UUID;

/**
 * Accepts all TCF purposes (1 to 11), and Google's vendor id when googleAds is set. The base of the
 * other consent tasks: they write the same preferences layout and save a consent string the same
 * way.
 */
public class AcceptConsentTask implements Runnable {

    /**
     * Purposes 1 to 11 are both the keys "1" to "11" in preferences and the purpose ids set on the
     * encoder; SetStorePreferencesTask also uses this to expand "all".
     */
    static final int PURPOSE_COUNT = 11;
    static final int GOOGLE_VENDOR_ID = 755;

    protected final Context context;
    protected final GartetroCMPConfig config;
    protected final CMPStorage storage;
    private final boolean accepted;
    /**
     * Names the pending flag that save clears (pending_ACCEPT, pending_REJECT and so on) and
     * begins the failure log message.
     */
    private final String taskName;

    public AcceptConsentTask(Context context, GartetroCMPConfig config, CMPStorage storage) {
        this(context, config, storage, true, "ACCEPT");
    }

    AcceptConsentTask(Context context, GartetroCMPConfig config, CMPStorage storage, boolean accepted, String taskName) {
        this.context = context;
        this.config = config;
        this.storage = storage;
        this.accepted = accepted;
        this.taskName = taskName;
    }

    @Override
    public void run() {
        try {
            JSONObject preferences = new JSONObject();
            JSONObject purposes = new JSONObject();
            TCStringEncoder.Builder encoder = newEncoder();
            // With accepted false every purpose is still written as false, so the preferences list
            // 1 to 11 explicitly while the encoder gets no purposes.
            for (int purpose = 1; purpose <= PURPOSE_COUNT; purpose++) {
                purposes.put(String.valueOf(purpose), accepted);
                if (accepted) encoder.addPurposesConsent(purpose);
            }
            // Vendor consent is added only on accept; a reject leaves every vendor out.
            if (accepted && config.isGoogleAds()) encoder.addVendorConsent(GOOGLE_VENDOR_ID);
            preferences.put("consent", accepted);
            preferences.put("purposes", purposes);
            preferences.put("gdprApplies", config.isGDPREnabled());
            // rand is the first 8 characters of a random UUID, the part before its first hyphen
            // (e.g. "3f2a9c1b"), and is new on every run.
            preferences.put("cons", new JSONObject().put("rand", UUID.randomUUID().toString().substring(0, 8)));
            String consentString = encoder.encode();
            preferences.put("tcfv2", consentString);
            save(preferences, consentString);
        } catch (JSONException | RuntimeException e) {
            Log.d(GartetroCMP.TAG, taskName + " task failed", e);
        }
    }

    /**
     * @return an encoder for a new TCF v2 consent string, with the stored CMP id and vendor-list
     * version.
     */
    protected TCStringEncoder.Builder newEncoder() {
        Instant now = Instant.now();
        // created and lastUpdated share one instant. The CMP id is read through a new
        // CMPStorageV2, while the vendor-list version comes from this task's storage.
        return TCStringEncoder.newBuilder()
                .version(2)
                .created(now)
                .lastUpdated(now)
                .cmpId(new CMPStorageV2(context).getSdkId())
                .cmpVersion(1)
                .consentScreen(1)
                .consentLanguage("EN")
                .vendorListVersion(storage.getGvlVersion())
                .tcfPolicyVersion(2)
                .isServiceSpecific(true);
    }

    /**
     * Stores the preferences with the consent string in them, saves the string with the time now,
     * clears this task's pending flag and tells the listeners.
     */
    protected void save(JSONObject preferences, String consentString) throws JSONException {
        // The consent string is copied to tcfv2InAppTCData.tcString, keeping other keys already
        // under that object, such as an addtlConsent.
        child(preferences, "tcfv2InAppTCData").put("tcString", consentString);
        // The flag is cleared and the preferences are written before saveConsent notifies
        // listeners, so a listener that reads getPreferencesJson sees the new values.
        GartetroCMPInternal.setPendingTask(taskName, false);
        GartetroCMPInternal.setPreferencesJson(preferences.toString());
        GartetroCMPInternal.saveConsent(consentString, System.currentTimeMillis());
    }

    /**
     * @return the object under name in parent, added when there is none.
     */
    static JSONObject child(JSONObject parent, String name) throws JSONException {
        // optJSONObject also gives null for a value that is not an object, which is then replaced
        // by an empty object.
        JSONObject child = parent.optJSONObject(name);
        if (child == null) {
            child = new JSONObject();
            parent.put(name, child);
        }
        return child;
    }
}
