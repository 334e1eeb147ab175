/*
 * Describes which paywall UI to show for an article, plus the strip texts and HTML files that UI
 * needs; fields a state doesn't use stay null.
 */
package fi.selbenix.maggio.library.news.paywall

import java.io.File

data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: File? = null,
    val paywallFile: File? = null,
    val paywallOverlayFile: File? = null,
    val freeStoriesLeft: Int
) {
    enum class State {
        PAYWALL,
        PAYWALL_OVERLAY,
        METER_OVERLAY,
        METER_STRIP,
        NONE
    }
}
