/*
 * Fetches every configured URL, checks each response and decodes it as UTF-8 text, then hands the
 * combined list to a merge step built from the input data and the function asset's text. merge
 * reads the asset first and then chains urlsSingle, which zips one urlSingle per URL, into that
 * step on the scheduler. tryMerge wraps merge so that any failure yields the input unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (String, String) -> MergeCallerMerge = MergeCallerMerge.Companion::defaultMakeMerge,
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory,
) {

    fun merge(data: String): Single<String> {
        // A missing asset fails at once with AssetNotFound, before any download starts.
        val functionAssetData = assetAccess.data(config.functionAsset)
            ?.toString(Charset.forName("UTF-8"))
            ?: return Single.error(Failure.AssetNotFound(config.functionAsset))

        val merge: MergeCallerMerge = makeMerge(data, functionAssetData)

        // observeOn moves the merge step onto the scheduler rather than the thread that delivered
        // the downloads.
        val mergeSingle: Single<String> = urlsSingle()
            .observeOn(scheduler)
            .flatMap(merge.merge)

        return mergeSingle

    }

    /**
     * On any Failure the caller still gets the original data, so a broken feed never blocks the
     * unmerged one.
     */
    fun tryMerge(data: String): Single<String> =
        merge(data)
        .doOnError { }
        .onErrorReturnItem(data)

    /**
     * config.timeout is in seconds: 10 gives the request 10000 ms and the whole call a 10 s limit
     * that fails with TimedOut.
     */
    fun urlSingle(url: URL): Single<String> =
        urlSingleFactory.makeMemorySingle(URLDownloadRequest(url, timeoutIntervalMS = config.timeout * 1000))
            .onErrorResumeNext { Single.error(Failure.NetworkError(it)) }
            .timeout(config.timeout.toLong(), TimeUnit.SECONDS, scheduler, Single.error(Failure.TimedOut(url)))
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..399 -> response.bytes.asOptionalUTF8()
                        ?.let { Single.just(it) }
                        ?: Single.error(Failure.MergeDataBadFormat(url))
                    else -> Single.error(Failure.MergeUrlBadStatus(url, response.statusCode))
                }
            }

    fun urlsSingle(): Single<List<String>> =
        Single.zip(config.urls.map(::urlSingle)) { results ->
            // zip hands over the results as an untyped array, so the element type is restored here
            results.map { it as String }
        }

    sealed class Failure : Exception() {

        data class AssetNotFound(val name: String) : Failure()
        data class JSException(val error: Throwable) : Failure()
        object MergeFailure : Failure()
        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()
        data class MergeDataBadFormat(val url: URL) : Failure()
        data class NetworkError(val error: Throwable) : Failure()
        data class TimedOut(val url: URL) : Failure()

    }

}
