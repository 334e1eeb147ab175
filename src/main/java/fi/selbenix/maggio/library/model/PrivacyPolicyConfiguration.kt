/*
 * Maps the privacy_policy config section through Gson names, and lets the nested prompt turn its
 * two optional texts into one consent UI config.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * The config's privacy_policy. The prompt gives the consent UI texts when both are present.
 */
class PrivacyPolicyConfiguration(
    @SerializedName("prompt")
    val privacyPolicyPrompt: PrivacyPolicyPrompt?
) {
    class PrivacyPolicyPrompt(
        @SerializedName("title")
        val title: String?,
        @SerializedName("change_button_title")
        val changeButtonTitle: String?
    ) {
        /**
         * Built anew on each read and null when either text is missing, e.g. a title with no
         * change_button_title gives null.
         */
        val consentUIConfig: PrivacyPolicyChangeConsentUIConfig?
            get() {
                val title = title ?: return null
                val changeButtonTitle = changeButtonTitle ?: return null
                return PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle)
            }
    }
}
