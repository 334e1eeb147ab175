/*
 * Gson fills the paywall title and text from the JSON keys "title" and "text" through field-level
 * annotations.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class NoNewsAccessPaywallConfiguration(
    @field:SerializedName("title") val title: String,
    @field:SerializedName("text") val text: String
)
