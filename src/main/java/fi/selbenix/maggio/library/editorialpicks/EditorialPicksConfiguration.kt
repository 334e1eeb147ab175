package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

/**
 * A tab's "editorial_picks" settings (Gson): where the tab's picks are read from.
 */
data class EditorialPicksConfiguration(
    @SerializedName("url")
    val url: String?,
)
