package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.MergeAssetAccessFactory
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File

/**
 * The process-wide NewsFeedProviderFactory, set at app start (configure) when the app has news.
 */
object NewsFeedProviderFactoryHolder {
    private var factory: NewsFeedProviderFactory? = null

    fun getFactory(): NewsFeedProviderFactory? = factory

    fun setFactory(factory: NewsFeedProviderFactory?) {
        this.factory = factory
    }

    /**
     * Makes the factory for the app: merge functions come from the current asset pack, merge feeds
     * are fetched with queue, and mraid.js from mraidFileProvider.
     */
    fun configure(context: Context, userProfile: UserProfile, queue: IUrlDownloadQueue, mraidFileProvider: () -> File?) {
        val mergeAssetAccess = MergeAssetAccessFactory(MergeAssetAccess.Companion)
        val mergeCallerFactory = MergeCallerFactory(
            AssetPackHolder.assetPackObservable.firstOrError().map { mergeAssetAccess(it) },
            Schedulers.io(),
            URLSingleFactory(queue)
        )
        factory = NewsFeedProviderFactory(context.applicationContext, userProfile, mraidFileProvider, mergeCallerFactory)
    }
}
