package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.IntSize
import kotlin.math.roundToInt

/**
 * The size (in dp; the image URL multiplies it by the screen scale) a front image is fetched at:
 * the list width, or without pixel matching at most the article's own image width, keeping the
 * article's aspect ratio. The maximum size is for the widest screen side, so the image also fits
 * when rotated.
 */
class NewsFeedFrontImagesSizeCalculator(private val context: Context) {

    private fun sizeForWidth(article: NewsArticle, width: Int, allowPixelMatching: Boolean): IntSize {
        if (article.imageWidth <= 0 || article.imageHeight <= 0) return IntSize(0, 0)
        val target = if (allowPixelMatching) width else minOf(width, article.imageWidth)
        return IntSize(target, (target.toDouble() * article.imageHeight / article.imageWidth).roundToInt())
    }

    fun currentSizeForFrontImage(article: NewsArticle, allowPixelMatching: Boolean): IntSize {
        val metrics = context.resources.displayMetrics
        return sizeForWidth(article, (metrics.widthPixels / metrics.density).roundToInt(), allowPixelMatching)
    }

    fun maxSizeForFrontImage(article: NewsArticle, allowPixelMatching: Boolean): IntSize {
        val metrics = context.resources.displayMetrics
        return sizeForWidth(article, (maxOf(metrics.widthPixels, metrics.heightPixels) / metrics.density).roundToInt(), allowPixelMatching)
    }
}
