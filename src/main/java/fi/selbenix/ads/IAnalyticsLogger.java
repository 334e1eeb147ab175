/*
 * Sink that accepts analytics events one at a time.
 */
package fi.selbenix.ads;

public interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
