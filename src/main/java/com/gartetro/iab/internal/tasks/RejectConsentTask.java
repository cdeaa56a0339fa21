/*
 * Runs AcceptConsentTask with accepted false under the name REJECT: purposes 1 to 11 stored as
 * false, none encoded, no vendor consent.
 */
package com.gartetro.iab.internal.tasks;

import android.content.Context;

import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.storage.CMPStorage;

/**
 * Rejects all TCF purposes (1 to 11) and every vendor.
 */
public class RejectConsentTask extends AcceptConsentTask {

    public RejectConsentTask(Context context, GartetroCMPConfig config, CMPStorage storage) {
        super(context, config, storage, false, "REJECT");
    }
}
