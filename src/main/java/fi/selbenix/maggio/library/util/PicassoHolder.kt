package fi.selbenix.maggio.library.util

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.okhttp3.Cache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

/**
 * The image loader shared by the news views, its memory cache and its disk cache. Each is
 * delivered once configure has run at app start.
 */
object PicassoHolder {
    private val picassoSubject = SingleSubject.create<Picasso>()
    private val lruCacheSubject = SingleSubject.create<LruCache>()
    private val cacheSubject = SingleSubject.create<Cache>()

    val picasso: Single<Picasso> = picassoSubject
    val lruCache: Single<LruCache> = lruCacheSubject
    val cache: Single<Cache> = cacheSubject

    fun configure(picasso: Picasso, lruCache: LruCache, cache: Cache) {
        picassoSubject.onSuccess(picasso)
        lruCacheSubject.onSuccess(lruCache)
        cacheSubject.onSuccess(cache)
    }
}
