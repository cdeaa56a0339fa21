/*
 * Notified by GartetroCMPInternal.saveConsent before any GartetroCMPCallback, once per save.
 */
package com.gartetro.iab;

/**
 * Told whenever the stored consent changes.
 */
public interface GartetroCMPChangeListener {
    void onConsentChanged();
}
