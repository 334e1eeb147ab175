/*
 * Holds a parsed news feed whose mixed item array is split lazily into articles, banner ads and
 * the items meant for display, each computed once on first use.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

class NewsFeed(@SerializedName("articles") val items: Array<NewsItem>? = null,
               val configuration: FeedConfiguration? = null,
               val title: String? = null,
               var contentFilePath: String? = null) {
  val articles: Array<NewsArticle>? by lazy { items?.mapNotNull { it as? NewsArticle }?.toTypedArray() }
  val bannerAds: Array<NewsBannerAd>? by lazy { items?.mapNotNull { it as? NewsBannerAd }?.toTypedArray() }
  val visibleItems: Array<NewsItem>? by lazy {
    // Banner ads always pass, articles pass only when their list layout style is not NONE, and any
    // other item type is dropped.
    items?.filter { it is NewsBannerAd || (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE) }?.toTypedArray()
  }
}
