package fi.selbenix.maggio.library.news.configuration

/**
 * How articles opened from a feed are shown: browser colours, the article counter, the paywall
 * meter colours, the close mode (a model.ArticleCloseMode value) and web view zoom.
 */
data class NewsArticlesDisplayConfiguration(
    val articleBrowserTintColor: Int,
    val articleBrowserForegroundColor: Int,
    val articleBrowserDividerColor: Int,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: Int,
    val paymeterTextColor: Int,
    val articleCloseModeRawValue: Int,
    val allowWebViewUserZoom: Boolean,
)
