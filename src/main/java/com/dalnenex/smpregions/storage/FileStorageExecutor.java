/*
 * Runs storage tasks one at a time on a single background thread, so they finish in the order they
 * were queued. flush waits for the queue to drain; close drains it, stops taking new work, then
 * waits a bounded time for the thread to end.
 */
package com.dalnenex.smpregions.storage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class FileStorageExecutor implements AutoCloseable {
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    // Blocks until every task queued before this call has run.
    public void flush() {
        try {
            Future<?> future = executorService.submit(new Runnable() {
                @Override
                public void run() {
                }
            });
            future.get();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        flush();
        executorService.shutdown();
        try {
            // Waits at most ten seconds; if that runs out, close returns anyway.
            executorService.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
