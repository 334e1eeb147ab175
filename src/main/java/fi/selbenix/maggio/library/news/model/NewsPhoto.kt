package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

/**
 * One photo of an article's gallery. requiredByHtml photos are fetched with the article's HTML
 * assets, the others with the galleries.
 */
class NewsPhoto(
    @SerializedName("remote_url")
    val remoteUrl: String? = null,
    @SerializedName("local_name")
    val localName: String? = null,
    @SerializedName("required_by_html")
    val requiredByHtml: Boolean = false,
    @SerializedName("caption")
    val caption: String? = null,
)
