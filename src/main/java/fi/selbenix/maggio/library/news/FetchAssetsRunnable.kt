package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads the missing files of one asset type of an article (all of them when forced), marks
 * the article as tried and reports on the main thread whether every file is present.
 */
internal class FetchAssetsRunnable(
    private val downloader: NewsFeedAssetDownloader,
    private val article: NewsArticle,
    private val assetType: NewsArticleAssetType,
    private val forceDownload: Boolean,
    private val completion: ((success: Boolean) -> Unit)?,
) : Runnable {
    override fun run() {
        val provider = downloader.assetProviderFactory(article, assetType)
        var success = true
        for ((remoteUrl, localName) in provider.files) {
            val target = provider.localFile(localName)
            if (target.exists() && !forceDownload) continue
            try {
                fetch(URL(remoteUrl), target)
            } catch (e: IOException) {
                Log.warn("Article asset $remoteUrl failed: $e")
                success = false
            }
        }
        downloader.updateArticle(article, assetType)
        completion?.let { downloader.mainThreadExecutor.execute { it(success) } }
    }

    private fun fetch(url: URL, target: File) {
        target.parentFile?.mkdirs()
        val partial = File(target.path + ".part")
        url.openStream().use { input -> partial.outputStream().use { input.copyTo(it) } }
        if (!partial.renameTo(target)) throw IOException("Cannot store $target")
    }
}
