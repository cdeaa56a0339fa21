/*
 * Runs each submitted Runnable on one shared background thread, strictly in submission order, so
 * tasks never overlap.
 */
package com.gartetro.iab.internal.tasks.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's tasks one at a time, in the order given, off the main thread.
 */
public class TaskManager {

    /**
     * The thread is a daemon, so queued tasks never keep the JVM from exiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GartetroTasks");
        thread.setDaemon(true);
        return thread;
    });

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
