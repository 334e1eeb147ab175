/*
 * Builds the news feed providers and wires each tab provider's updates into downloads. Every file
 * lives under the app's files/news directory: feed caches named by Helpers.sha256Hash of the URL,
 * front images, and one folder per article. getFeedProvider attaches a listener to each tab
 * provider. On every successful feed, that listener starts the front image downloads and, when the
 * offline download mode allows it, the asset downloads. The asset downloader calls back into
 * assetProvider to get each article's file lists.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import java.io.File

/**
 * Makes the news feed providers: one kept per feed URL for the news tabs, and temporal ones (for
 * search results) that are cached apart and replaced on every query.
 */
class NewsFeedProviderFactory(
    private val context: Context,
    private val userProfile: UserProfile,
    val mraidFileProvider: () -> File?,
    private val mergeCallerFactory: MergeCallerFactory? = null,
) {
    /**
     * One download queue is shared by every provider this factory makes, tab and temporal alike.
     */
    private val downloadQueue = URLDownloadQueue("news", context)
    private val newsDir = File(context.filesDir, "news")
    /**
     * Touched only inside the synchronized getFeedProvider, which keeps one provider per URL.
     */
    private val providers = HashMap<String, NewsFeedProvider>()
    /**
     * Gets its file lists through a reference to assetProvider, so each list is built from the
     * article when it is asked for.
     */
    val assetDownloader = NewsFeedAssetDownloader(::assetProvider, ExecutorPool.fsExecutor, UiThreadExecutor)

    /**
     * Front images of the feeds' articles, stored under news/front-images.
     */
    val frontImagesStore = NewsFeedFrontImagesStore(File(newsDir, "front-images"))

    /**
     * Fetches front images with the app's Fetch; null until that is made.
     */
    private fun frontImagesCoordinator(url: String): NewsFeedFrontImagesDownloadCoordinator? {
        // Checked only when a tab provider is made. A provider made before FetchHolder has a fetch
        // keeps a null coordinator and starts no front image downloads.
        val fetch = FetchHolder.fetch ?: return null
        return NewsFeedFrontImagesDownloadCoordinator(
            NewsFeedFrontImagesDownloader(url, frontImagesStore, fetch, Helpers.getDisplayDpiScaleCeiled(context), frontImagesStore::imagePath),
            NetworkStateProvider(context),
            NewsFeedFrontImagesSizeCalculator(context),
            false
        )
    }

    /**
     * An article's files live in news/articles/<article uuid>/ under their local names.
     */
    fun articleDirectory(article: NewsArticle): File = File(newsDir, "articles/${article.uuid()}")

    /**
     * ASSETS lists the article's assets. Photos from its galleries go to PHOTOS_REQUIRED_BY_HTML
     * or to GALLERY_PHOTOS according to requiredByHtml, so no photo is in both lists.
     */
    fun assetProvider(article: NewsArticle, assetType: NewsArticleAssetType): NewsArticleAssetProvider {
        val files = when (assetType) {
            NewsArticleAssetType.ASSETS -> article.assets.orEmpty().mapNotNull { pair(it.remoteUrl, it.localName) }
            // The galleries are flattened into one photo list before the filter.
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> article.photoGalleries.orEmpty().flatten()
                .filter { it.requiredByHtml }.mapNotNull { pair(it.remoteUrl, it.localName) }
            NewsArticleAssetType.GALLERY_PHOTOS -> article.photoGalleries.orEmpty().flatten()
                .filter { !it.requiredByHtml }.mapNotNull { pair(it.remoteUrl, it.localName) }
        }
        return NewsArticleAssetProvider(article, files, articleDirectory(article))
    }

    /**
     * An entry missing its remote URL or its local name, e.g. (url, null), gives null, and
     * mapNotNull drops that file.
     */
    private fun pair(remoteUrl: String?, localName: String?) =
        if (remoteUrl != null && localName != null) remoteUrl to localName else null

    /**
     * Tab and temporal caches sit in different folders, so a search URL equal to a tab URL does
     * not share the tab's cache.
     */
    private fun cacheFile(kind: String, url: String) = File(newsDir, "$kind/${Helpers.sha256Hash(url)}")

    /**
     * Made anew for every provider. It is null when the app config has no feed filter function,
     * and the provider then gets no transformer.
     */
    private fun transformer(): FeedTransformer? =
        userProfile.appConfig?.newsConfig?.feedFilterFunction?.let { JavaScriptFeedTransformer(it) }

    /**
     * The provider of a news tab's feed, made once per URL.
     */
    @Synchronized
    fun getFeedProvider(url: String, id: String?): NewsFeedProvider =
        providers.getOrPut(url) {
            // The merge configuration comes from the first tab whose feed URL equals this one.
            // Without such a tab, or without a MergeCallerFactory, the provider gets no merge
            // caller.
            val mergeConfig = userProfile.tabConfigurations?.firstOrNull { it.newsFeedConfig?.url == url }
                ?.newsFeedConfig?.mergeConfiguration
            // The id is used only the first time a URL is seen. Later calls with another id get
            // the existing provider.
            NewsFeedProvider(
                url, id, cacheFile("feeds", url), downloadQueue,
                mergeConfig?.let { mergeCallerFactory?.make(it) }, transformer(),
                NewsFeedAssetsDownloadCoordinator(assetDownloader)
            ).also { provider ->
                val frontImages = frontImagesCoordinator(url)
                // Added before the provider is returned, so the listener hears the provider's
                // first update.
                provider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
                    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                        // A failed update (null feed) or a feed without articles starts no
                        // downloads.
                        val articles = feed?.articles ?: return
                        frontImages?.downloadFrontImages(articles, false)
                        // Checked on every update, so a change of download mode or of Wi-Fi takes
                        // effect with the next feed.
                        if (offlineDownloadAllowed()) assetDownloader.downloadAllAssets(articles)
                    }
                })
            }
        }

    /**
     * Always makes a new provider and never stores it in providers. It gets no merge caller and no
     * listener, so its feeds start no front image or asset downloads.
     */
    fun getTemporalFeedProvider(url: String, id: String?): NewsFeedProvider? =
        NewsFeedProvider(
            url, id, cacheFile("temporal", url), downloadQueue, null, transformer(),
            NewsFeedAssetsDownloadCoordinator(assetDownloader)
        )

    /**
     * A missing mode (null) is treated like NEVER. WIFI asks for the current network state each
     * time.
     */
    private fun offlineDownloadAllowed(): Boolean = when (userProfile.newsOfflineDownloadMode()) {
        NewsOfflineDownloadMode.NEVER -> false
        NewsOfflineDownloadMode.WIFI -> NetworkStateProvider(context).isWifiAvailable
        NewsOfflineDownloadMode.ALWAYS -> true
        null -> false
    }

    /**
     * Loads the feeds of the configured news tabs that have no content yet.
     */
    fun preloadCurrentFeeds() {
        // A tab without a feed URL is skipped. A URL seen before reuses its provider, which loads
        // only if it has no successful feed yet.
        userProfile.tabConfigurations?.forEach { tab ->
            tab.newsFeedConfig?.url?.let { getFeedProvider(it, tab.identifier).updateOnlyIfNoContent(true) }
        }
    }
}
