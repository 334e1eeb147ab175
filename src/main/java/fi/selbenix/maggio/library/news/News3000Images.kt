package fi.selbenix.maggio.library.news

import com.squareup.picasso.Picasso
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.okhttp3.Cache
import fi.selbenix.rxjava.Single
import kotlin.math.roundToInt

/**
 * An image of the laid-out list at the pixel size it is shown at. Its text is the key Picasso's
 * memory cache keeps a plainly loaded URL under.
 */
data class News3000ImageRequest(val url: String, val widthPx: Int, val heightPx: Int) {
    override fun toString(): String = url + "\n"
}

/**
 * Makes the request for a laid-out image: its URL and its size in pixels at the screen scale,
 * limited to the screen size.
 */
class News3000ImageURLMaker(private val size: Size, private val screenScale: Int) {
    fun layoutUrl(image: DisplayItem.Image, scale: Int): News3000ImageRequest? {
        val content = image.content as? DisplayItem.Image.ImageContent.URL ?: return null
        val width = (image.size.width * scale).coerceAtMost(size.width).roundToInt()
        val height = (image.size.height * scale).coerceAtMost(size.height).roundToInt()
        if (width <= 0 || height <= 0) return null
        return News3000ImageRequest(content.url.toString(), width, height)
    }
}

/**
 * Fetches the list's images ahead into Picasso's caches; completion runs once all were asked for.
 */
class News3000ImageCacher(private val maker: News3000ImageURLMaker, private val completion: () -> Unit) {
    private val picasso: Single<Picasso> = PicassoHolder.picasso

    fun precache(images: List<DisplayItem.Image>) {
        picasso.success { picasso ->
            images.forEach { image ->
                maker.layoutUrl(image, 1)?.let { picasso.load(it.url).fetch() }
            }
            completion()
        }
    }
}

/**
 * Finds what to load for an image that is not in the memory cache: its URL, which Picasso answers
 * from the HTTP disk cache when offline. Without a connection and a cached copy there is nothing to
 * load (null).
 */
class ImageCache(private val cache: Single<Cache>, private val networkStateProvider: NetworkStateProvider) {
    fun matchingOrLargestImageInMemoryCache(request: News3000ImageRequest, completion: (String?) -> Unit) {
        if (networkStateProvider.isInternetConnectionAvailable) {
            completion(request.url)
            return
        }
        cache.success { httpCache ->
            val cached = httpCache.urls().asSequence().any { it == request.url }
            completion(if (cached) request.url else null)
        }
    }
}
