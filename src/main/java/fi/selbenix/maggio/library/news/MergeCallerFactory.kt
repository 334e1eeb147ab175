/*
 * Builds a MergeCaller for a given configuration once the shared asset access resolves, passing
 * the default makeMerge along with the factory's scheduler and URL loader.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

data class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {

    /**
     * Nothing is built until the returned Single is subscribed; an error from assetAccess passes
     * straight through.
     */
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> =
        assetAccess.map {
            MergeCaller(it, config, scheduler = scheduler, urlSingleFactory = urlSingleFactory)
        }

}
