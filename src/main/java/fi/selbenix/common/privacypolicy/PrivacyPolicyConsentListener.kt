/*
 * Callback that receives an IAB string, a US string and the list of accepted keys when the privacy
 * policy changes.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
