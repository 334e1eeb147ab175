/*
 * Parses a consent-management configuration whose first JSON key names the provider and whose
 * value is an object with UI titles and provider settings. A null input, a blank key, a missing
 * title or a parse error yields null instead of throwing.
 */
package fi.selbenix.maggio.library.model

import org.json.JSONObject

data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfig: String
) {
    companion object {
        fun fromConfig(config: String?): CmpConfig? {
            if (config == null) {
                return null
            }
            try {
                with(JSONObject(config)) {
                    with(keys()) {
                        // Only the first key is used;
                        // {"x":{"title":"T","change_button_title":"C"}} gives provider "x", titles
                        // T and C, and the inner object as providerConfig.
                        if (hasNext()) {
                            with(next()) {
                                if (isNullOrBlank()) {
                                    return null
                                }
                                // Throws if the value is not an object; the catch below turns that
                                // into null.
                                val providerConfig = getJSONObject(this)
                                val providerConfigString = providerConfig.toString()
                                // With a null fallback, an absent title or button title ends
                                // parsing with null.
                                val title = providerConfig.optString("title", null) ?: return null
                                val changeButtonTitle = providerConfig.optString("change_button_title", null) ?: return null
                                return CmpConfig(this, PrivacyPolicyChangeConsentUIConfig(title, changeButtonTitle), providerConfigString)
                            }
                        }
                    }
                }
                return null
            } catch (ex: Exception) {
                return null
            }

        }
    }
}
