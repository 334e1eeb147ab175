/*
 * Runs one-off tasks on one shared cached thread pool.
 */
package fi.selbenix.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs one-off tasks off the main thread.
 */
public final class AsyncTaskRunner {

    /**
     * A cached pool reuses idle threads and creates new ones when all are busy, with no upper
     * limit. Daemon threads don't keep the JVM alive.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-task");
        t.setDaemon(true);
        return t;
    });

    private AsyncTaskRunner() {
    }

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
