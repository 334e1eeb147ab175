package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Keeps the analytics data of the screen the user came from and of the current section front,
 * and adds them to every analytics event.
 */
class PreviousScreenAnalyticsDataTracker {
    private var currentScreenAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(analyticsData: String?) {
        setAttribute(PREVIOUS_SCREEN_KEY, currentScreenAnalyticsData)
        currentScreenAnalyticsData = analyticsData
    }

    fun setCurrentSectionFrontAnalyticsData(analyticsData: String?) {
        setAttribute(SECTION_FRONT_KEY, analyticsData)
    }

    private fun setAttribute(key: String, value: String?) {
        if (value != null) {
            LibraryAnalytics.addExternalAttributes(mapOf(key to value))
        } else {
            LibraryAnalytics.removeExternalAttribute(key)
        }
    }

    companion object {
        private const val PREVIOUS_SCREEN_KEY = "PreviousScreenAnalyticsData"
        private const val SECTION_FRONT_KEY = "SectionFrontAnalyticsData"
    }
}
