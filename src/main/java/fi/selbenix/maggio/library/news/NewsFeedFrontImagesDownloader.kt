/*
 * Turns articles into a download manifest for their front images, fetches it, and reports each
 * finished file to the images store. manifestFromArticles builds, for each usable article, a
 * scaled and cropped image URL, a file name that carries the size, and a hash of that URL.
 * downloadImages builds the manifest off the calling thread and settles a promise from the Fetch
 * delegate. Every file that arrives triggers notifyImageAvailable with the path without the size,
 * which is the path loaders compare against.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Mutable
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.io.File
import java.util.concurrent.Executor

class NewsFeedFrontImagesDownloader(
    private val feedUrl: String,
    private val imagesStore: NewsFeedFrontImagesStore,
    private val fetch: Fetch,
    private val screenScale: Int,
    private val imagePathProvider: (String) -> String,
) {
    private companion object {
        const val URL_HASH_PREFIX: String = "urlhash-"
    }

    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    internal fun manifestFromArticles(articles: Array<NewsArticle>, sizeProvider: (NewsArticle) -> IntSize): Manifest {
        val files = ArrayList<ManifestFile>()
        for (article in articles) {
            val actualSizedUrl = article.listImageUrl
            // Articles without a list image URL get no manifest entry.
            if (actualSizedUrl.isNullOrEmpty()) continue

            var imageSize = sizeProvider(article)

            // A size with a zero width or height produces no entry, so no URL is requested for it.
            if (imageSize.width == 0 || imageSize.height == 0) continue

            // Reuse the size of an already stored image when one fits
            val existingImageSize = Mutable<IntSize>()
            // The store fills the Mutable as an out-parameter only when it returns true, and then
            // its size replaces the computed one.
            if (imagesStore.imageAvailableForSize(imagePathProvider(article.uuid().toString()), imageSize, existingImageSize)) {
                imageSize = existingImageSize.value
            }

            // The crop anchor comes from the article's thumbnail crop centre and stays null when
            // the article has none.
            val requestUrlString = ScaledImageUrlProvider.scaledImageUrl(
                        url = actualSizedUrl,
                        size = imageSize,
                        screenScale = screenScale,
                        mode = ScaledImageUrlProvider.ScaledImageMode.CROP,
                        anchorX = article.thumbnailCrop?.centerX,
                        anchorY = article.thumbnailCrop?.centerY,
                    )
            val downloadFileName = imagesStore.appendSizeInformationToFileName(article.uuid().toString(), imageSize)
            // The hash covers the full request URL, so changing the size, scale or anchor changes
            // the hash.
            val hashedOriginalUrl = URL_HASH_PREFIX + Helpers.sha256Hash(requestUrlString)

            files.add(ManifestFile(requestUrlString, downloadFileName, hashedOriginalUrl, -1L, 0))
        }

        return Manifest(files)
    }

    fun downloadImages(articles: Array<NewsArticle>, forceDownload: Boolean, imageSizeProvider: (NewsArticle) -> IntSize): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        // The manifest is built on the CPU executor and its files fetched into the images folder.
        // Any exception rejects the returned promise instead of reaching the caller.
        backgroundExecutor.execute {
            try {
                val manifest = manifestFromArticles(articles, imageSizeProvider)
                val directory = File(imagePathProvider("")).path
                fetch.startDownloadingManifest(manifest, directory, object : Download.DownloadDelegate {
                    override fun onDownloadFail(download: Download, exception: Exception) {
                        deferred.reject(exception)
                    }

                    override fun onDownloadProgress(download: Download, totalBytesReceived: Long, expectedTotalBytes: Long) = Unit

                    override fun onDownloadSuccess(download: Download) {
                        // Success is reported once for the whole manifest and resolves the promise
                        // with Unit.
                        deferred.resolve(Unit)
                    }

                    // A stored file is named <article uuid>-<size>; its listeners wait on the
                    // image path without the size.
                    override fun onFileDownloadedToRelativePath(download: Download, destinationPath: String) {
                        val name = File(destinationPath).name
                        // The UUID contains hyphens of its own, so only the text after the last
                        // '-' is cut off as the size.
                        imagesStore.notifyImageAvailable(imagePathProvider(name.substringBeforeLast('-')))
                    }
                })
            } catch (e: Exception) {
                deferred.reject(e)
            }
        }

        return deferred.promise
    }
}
