/*
 * Builds navigation analytics events and writes them through LibraryAnalytics, which adds the
 * current external attributes and hands each event to the sink set at app start.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.analytics.Event

fun onSectionFrontOpen(gesture: Gesture, identifier: String, name: String, analyticsData: String?) {
    LibraryAnalytics.write(
        Event.create("Did open section front")
            .withAttribute("Gesture", gesture.name)
            .withAttribute("SectionFrontId", identifier)
            .withAttribute("SectionFrontName", name)
            .withAttribute("SectionFrontAnalyticsData", analyticsData)
    )
}

fun onDidNavigateToAppTab(identifier: String) {
    LibraryAnalytics.write(Event.create("Did navigate to app tab").withAttribute("Tab", identifier))
}
