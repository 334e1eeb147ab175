/*
 * Sends privacy consent changes to library analytics as a single CCPA opt-out attribute.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

class AnalyticsConsentListener : PrivacyPolicyConsentListener {

    override fun onPrivacyPolicyChanged(
        iabString: String,
        usString: String,
        acceptedKeys: List<String>
    ) {
        // Only the key list is used, and an empty list reports the opt-out attribute as true.
        LibraryAnalytics.addExternalAttributes(mapOf("CCPAOptOut" to acceptedKeys.isEmpty()))
    }
}
