/*
 * A process-wide slot for the shared tracker; it stays null until something assigns it.
 */
package fi.selbenix.maggio.library.analytics

object PreviousScreenAnalyticsDataTrackerHolder {
    var tracker: PreviousScreenAnalyticsDataTracker? = null
}
