package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

/**
 * A tab's news_feed_config. Gson fills the keys; AppConfigParser sets the list and article display
 * configurations and the access entitlements afterwards.
 */
class NewsFeedClientConfiguration {
    @SerializedName("url")
    var url: String? = null

    @SerializedName("free_full_article_access")
    var freeFullArticleAccess: Boolean = false

    @SerializedName("ad_slot_identifier")
    var adSlotIdentifier: String? = null

    @SerializedName("merge")
    var mergeConfiguration: NewsFeedMergeConfiguration? = null

    @Transient
    var accessEntitlementsList: List<String>? = null

    @Transient
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null

    @Transient
    var listConfiguration: NewsListConfiguration? = null
}
