/*
 * Contract for posting a Runnable either without delay or after a given number of milliseconds.
 */
package fi.selbenix.common.interfaces;

public interface RunnableQueue {
    void post(Runnable runnable);

    void postDelayed(long delayMs, Runnable runnable);
}
