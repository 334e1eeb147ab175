/*
 * Two non-null texts for the privacy policy change consent prompt.
 */
package fi.selbenix.maggio.library.model

data class PrivacyPolicyChangeConsentUIConfig(val title: String, val changeButtonTitle: String)
