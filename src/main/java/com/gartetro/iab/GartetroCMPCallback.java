/*
 * Notified by GartetroCMPInternal.saveConsent after every change listener, once per save.
 */
package com.gartetro.iab;

/**
 * Told whenever the stored consent changes.
 */
public interface GartetroCMPCallback {
    void onConsentChanged();
}
