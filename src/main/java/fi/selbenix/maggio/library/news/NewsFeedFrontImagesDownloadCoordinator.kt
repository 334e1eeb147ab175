/*
 * Chooses which size of each article's front image to download. On Wi-Fi it requests the maximum
 * size, and otherwise the current size. Both sizes come from the size calculator with the same
 * allowPixelMatching flag, and the downloader's promise is returned unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.networking.NetworkStateProvider
import nl.komponents.kovenant.Promise

class NewsFeedFrontImagesDownloadCoordinator(
    private val frontImagesDownloader: NewsFeedFrontImagesDownloader,
    private val networkStateProvider: NetworkStateProvider,
    private val newsFeedFrontImagesSizeCalculator: NewsFeedFrontImagesSizeCalculator,
    private val allowPixelMatching: Boolean,
) {
    private fun downloadCurrentSizeImages(articles: Array<NewsArticle>, forceDownload: Boolean): Promise<Unit, Exception> =
        frontImagesDownloader.downloadImages(articles, forceDownload) { article ->
            newsFeedFrontImagesSizeCalculator.currentSizeForFrontImage(article, allowPixelMatching)
        }

    private fun downloadMaxSizeImages(articles: Array<NewsArticle>, forceDownload: Boolean): Promise<Unit, Exception> =
        frontImagesDownloader.downloadImages(articles, forceDownload) { article ->
            newsFeedFrontImagesSizeCalculator.maxSizeForFrontImage(article, allowPixelMatching)
        }

    fun downloadFrontImages(articles: Array<NewsArticle>, forceDownload: Boolean): Promise<Unit, Exception> {
        // The network state is read once per call, so a batch keeps its size choice even if the
        // connection changes during the download.
        return if (networkStateProvider.isWifiAvailable) {
            downloadMaxSizeImages(articles, forceDownload)
        } else {
            downloadCurrentSizeImages(articles, forceDownload)
        }
    }
}
