package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * Feeds merged into a news feed: the asset-pack JavaScript that merges them, their URLs and the
 * timeout in seconds for fetching each. Every key has a default, so Kotlin makes the no-argument
 * constructor that Gson calls, and a missing timeout stays 10.
 */
data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset")
    val functionAsset: String = "",
    @SerializedName("urls")
    val urls: List<URL> = emptyList(),
    @SerializedName("timeout")
    val timeout: Int = 10,
)
