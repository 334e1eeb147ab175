package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

/**
 * A file an article's HTML refers to by localName, downloaded from url.
 */
class NewsAsset(
    @SerializedName("remote_url")
    val remoteUrl: String? = null,
    @SerializedName("local_name")
    val localName: String? = null,
)
