package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem

/**
 * A banner ad slot in a news feed ("type": "ad"); the ad itself comes from the ads provider.
 */
class NewsBannerAd(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("ad_unit_id")
    val adUnitId: String? = null,
    @SerializedName("width")
    val width: Int = 0,
    @SerializedName("height")
    val height: Int = 0,
    @SerializedName("targeting")
    val targeting: Map<String, String>? = null,
) : NewsItem {
    override fun getItemType(): NewsItem.NewsItemType = NewsItem.NewsItemType.AD

    override fun shallowCompare(other: NewsItem?): Boolean =
        other is NewsBannerAd && other.id == id && other.adUnitId == adUnitId
}
