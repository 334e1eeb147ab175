package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

/**
 * The app config's bookmarks settings (Gson): the address of the user's bookmarks.
 */
data class BookmarksConfiguration(
    @SerializedName("url")
    val url: String?,
)
