/*
 * Test helpers that reset the SDK's static state by reflection, build a fixed config, encode TCF
 * v2 consent strings with known contents and wait for consent-change notifications. init always
 * calls forget first, so every test initializes from scratch against the Robolectric application.
 */
package com.gartetro.iab;

import android.app.Application;

import com.iabtcf.encoder.TCStringEncoder;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the SDK's tests share: a fresh start, a config, a TCF consent string and a wait for a task.
 */
public final class Sdk {

    private Sdk() {
    }

    /** Drops the SDK's static state, as a new process would. */
    public static void forget() throws ReflectiveOperationException {
        // Reflection on the private static field named config; renaming that field breaks every
        // test that starts through init.
        Field config = GartetroCMP.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    public static GartetroCMPConfig.Builder config(String jsonContent) {
        return GartetroCMPConfig.builder().siteId("1234").cookiePolicyId("5678").csVersion("current")
                .gdprEnabled(true).forceConsent(true).jsonContent(jsonContent);
    }

    public static Application init(GartetroCMPConfig.Builder config) throws ReflectiveOperationException {
        forget();
        Application app = RuntimeEnvironment.getApplication();
        GartetroCMP.initialize(app, config.build());
        return app;
    }

    /** A TCF v2 consent string granting the given purposes and vendors. */
    public static String tcString(int[] purposes, int... vendors) {
        // Version 2, CMP id 123 and vendor-list version 42 are fixed, which is why tests expect
        // gvlVersion 42.
        TCStringEncoder.Builder encoder = TCStringEncoder.newBuilder().version(2).created(Instant.now())
                .lastUpdated(Instant.now()).cmpId(123).consentLanguage("EN").vendorListVersion(42);
        for (int purpose : purposes) encoder.addPurposesConsent(purpose);
        for (int vendor : vendors) encoder.addVendorConsent(vendor);
        return encoder.encode();
    }

    /** Runs the action and waits until the SDK tells its listeners of a consent change. */
    public static void awaitChange(Runnable action) throws InterruptedException {
        CountDownLatch changed = new CountDownLatch(1);
        GartetroCMPChangeListener listener = changed::countDown;
        // Registered before the action runs, so a change the action causes at once is not missed.
        // The finally block unregisters it even when the wait times out after 10 seconds.
        GartetroCMP.registerChangeListener(listener);
        try {
            action.run();
            if (!changed.await(10, TimeUnit.SECONDS)) throw new AssertionError("no consent change");
        } finally {
            GartetroCMP.unregisterChangeListener(listener);
        }
    }
}
