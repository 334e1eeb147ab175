/*
 * Checks for conditions and for main-thread use. A failed check throws AssertionError while
 * sDebugBuild is set; otherwise it is logged as an ERROR with an AssertionError attached.
 */
package fi.selbenix.common;

import android.os.Looper;

/**
 * Runtime checks. In a debug build a failed check throws; otherwise it is logged.
 */
public final class Assertions {

    /**
     * Defaults to true, so failed checks throw until setDebugBuild(false) is called.
     */
    private static volatile boolean sDebugBuild = true;

    private Assertions() {
    }

    public static void setDebugBuild(boolean debugBuild) {
        sDebugBuild = debugBuild;
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            fail("Assertion failed");
        }
    }

    public static void assertMainThread() {
        // Looper.myLooper() is null on threads without a looper, so such threads fail this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fail("Not on the main thread: " + Thread.currentThread().getName());
        }
    }

    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fail("On the main thread");
        }
    }

    private static void fail(String message) {
        if (sDebugBuild) {
            throw new AssertionError(message);
        }
        Log.log(Log.Level.ERROR, message, new AssertionError(message), 3);
    }
}
