/*
 * Creates executors and threads that carry a given name, which shows up in thread dumps and logs.
 */
package com.ixriza.sdk.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named threads for the SDK's background work.
 */
public class ThreadPool {

    public static ExecutorService newSingleThreadExecutor(final String name) {
        // Every thread this executor makes gets the same name, and tasks run one at a time in
        // submission order.
        return Executors.newSingleThreadExecutor(runnable -> newNamedThread(name, runnable));
    }

    public static Thread newNamedThread(String name, Runnable runnable) {
        return new Thread(runnable, name);
    }
}
