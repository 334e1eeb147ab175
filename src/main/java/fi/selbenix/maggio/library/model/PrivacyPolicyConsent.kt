/*
 * Writes the IAB TCF string, the US privacy string and the accepted keys into the given
 * SharedPreferences, then calls the registered listeners in the order they were added.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

/**
 * Stores the consent strings set from the consent web view and tells the listeners.
 */
class PrivacyPolicyConsent(private val preferences: SharedPreferences) {

    private val listeners = mutableListOf<PrivacyPolicyConsentListener>()

    fun addListener(listener: PrivacyPolicyConsentListener) {
        listeners.add(listener)
    }

    fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
        // apply() writes asynchronously, so listeners can run before the values reach disk;
        // duplicate accepted keys collapse into one in the stored set.
        preferences.edit()
            .putString(KEY_IAB_TC_STRING, iabString)
            .putString(KEY_US_PRIVACY_STRING, usString)
            .putStringSet(KEY_ACCEPTED_KEYS, acceptedKeys.toSet())
            .apply()
        // Iterates a copy, so a listener that adds a listener does not break the loop; listeners
        // get the original list, duplicates included.
        listeners.toList().forEach { it.onPrivacyPolicyChanged(iabString, usString, acceptedKeys) }
    }

    companion object {
        private const val KEY_IAB_TC_STRING = "IABTCF_TCString"
        private const val KEY_US_PRIVACY_STRING = "IABUSPrivacy_String"
        private const val KEY_ACCEPTED_KEYS = "privacy_policy_accepted_keys"
    }
}
