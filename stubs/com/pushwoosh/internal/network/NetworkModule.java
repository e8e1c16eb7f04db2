// Stand-in for the host library's network module: one background thread, tasks in the order given.
package com.pushwoosh.internal.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkModule {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "NetworkModule");
        thread.setDaemon(true);
        return thread;
    });

    public static Future<?> execute(Runnable task) {
        return EXECUTOR.submit(task);
    }
}
