/*
 * Gson maps the JSON key appdata_networking_analytics onto this flag.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class DebuggingConfiguration(
    @SerializedName("appdata_networking_analytics")
    val enableAppdataNetworkingAnalytics: Boolean
)
