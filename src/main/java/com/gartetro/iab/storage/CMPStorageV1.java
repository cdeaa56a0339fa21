/*
 * Binds the shared storage to the v1 consent-string key and adds writers for the v1 CMP-present
 * flag and the GDPR flag; neither flag has a reader here.
 */
package com.gartetro.iab.storage;

import android.content.Context;

import com.gartetro.iab.model.SubjectToGdpr;

/**
 * TCF v1 storage: the IABConsent_ keys.
 */
public class CMPStorageV1 extends CMPStorage {

    private static final String CMP_PRESENT = "IABConsent_CMPPresent";
    private static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    private static final String CONSENT_STRING = "IABConsent_ConsentString";

    public CMPStorageV1(Context context) {
        super(context);
    }

    @Override
    protected String consentStringKey() {
        return CONSENT_STRING;
    }

    public void setCmpPresentValue(boolean cmpPresent) {
        preferences.edit().putBoolean(CMP_PRESENT, cmpPresent).apply();
    }

    public void setSubjectToGdpr(SubjectToGdpr subjectToGdpr) {
        // Stored as the enum's string value, "1" or "0", not as a boolean.
        preferences.edit().putString(SUBJECT_TO_GDPR, subjectToGdpr.getValue()).apply();
    }
}
