/*
 * Maps whether GDPR applies to the "1" or "0" string that CMPStorageV1 writes under the IAB key.
 */
package com.gartetro.iab.model;

/**
 * The IABConsent_SubjectToGDPR value.
 */
public enum SubjectToGdpr {
    GDPREnabled("1"),
    GDPRDisabled("0");

    private final String value;

    SubjectToGdpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
