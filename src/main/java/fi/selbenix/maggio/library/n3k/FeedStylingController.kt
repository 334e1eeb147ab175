/*
 * Lays out a news feed on a background pool and publishes the result through Rx streams: load
 * builds a driver, runs it over the items and emits positioned rows, images and START/END events.
 * The loading flag allows one load at a time, and a load asked for meanwhile replaces any earlier
 * waiting one. The last layout is cached so changeItemHeight can resize a row and shift later rows
 * without a new layout.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

class FeedStylingController internal constructor(
    internal val driverFactory: DriverFactory,
)
{
    /**
     * Equality compares items pairwise with shallowCompare, then viewInfo, so a new array of
     * equivalent items counts as unchanged.
     */
    data class Source(val items: Array<NewsItem>, val viewInfo: ViewInfo) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != Source::class.java) return false
            other as Source

            if (items.size != other.items.size)
                return false

            for ((index, item) in items.withIndex()) {
                if (!item.shallowCompare(other.items[index]))
                    return false
            }

            return viewInfo == other.viewInfo
        }

        override fun hashCode(): Int {
            var result = items.contentHashCode()
            result = 31 * result + viewInfo.hashCode()
            return result
        }
    }

    private var source: Source? = null
    /**
     * Rows of the last layout, written and mutated only while holding this controller's lock.
     */
    private var positionedItemsCache: List<List<ListPositionedItem>>? = null
    private var loading = false

    /** The latest load asked for while one ran; it runs when that one ends. */
    private var pendingLoad: (() -> Unit)? = null
    private val log: StylingLog =
        StylingLog(useLogging = true)

    enum class LoadEvent { START, END }

    /**
     * Layout and images replay their latest value to new subscribers; load events and skip notices
     * reach only current subscribers.
     */
    private val positionedArticlesSubject: BehaviorSubject<List<List<ListPositionedItem>>> =
        BehaviorSubject.create()
    val positionedArticles: Observable<List<List<ListPositionedItem>>> get() = positionedArticlesSubject
    private val loadEventSubject: PublishSubject<LoadEvent> = PublishSubject.create()
    val loadEventObservable: Observable<LoadEvent> get() = loadEventSubject
    private val imagesSubject: BehaviorSubject<List<DisplayItem.Image>> = BehaviorSubject.create()
    val imagesObservable: Observable<List<DisplayItem.Image>> get() = imagesSubject
    private val skipLayoutSubject: PublishSubject<Unit> = PublishSubject.create()
    val skipLayoutObservable: Observable<Unit> get() = skipLayoutSubject

    /**
     * Views clear, but source and cache stay as they were.
     */
    private fun invalidate() {
        imagesSubject.onNext(listOf())
        positionedArticlesSubject.onNext(listOf())
    }

    /**
     * Resizes one cached row in place on a background executor and re-emits the same list; with no
     * cached layout yet, nothing happens.
     */
    fun changeItemHeight(index: NewsListIndex, newHeight: Double) {
        ExecutorPool.cpuExecutor.execute {
            synchronized(this@FeedStylingController) {
                positionedItemsCache?.let {
                    var verticalOffsetAdjustment = 0.0

                    it.forEachIndexed { rowNumber, listItem ->
                        listItem.forEach { columnItem ->
                            if (rowNumber == index.row) {
                                if (listItem.size > 1) {
                                    Log.error("This method should only used to increase the height of single item in a row")
                                }

                                val article = columnItem.positionedItem
                                // Row 1 growing from 100 to 150 gives an adjustment of 50, so
                                // every item in rows 2 onward moves down 50 and rows above stay
                                // put.
                                verticalOffsetAdjustment = newHeight - article.frame.height
                                article.frame.height = newHeight
                            } else if (rowNumber > index.row) {
                                // rows below the resized one are shifted by the height difference
                                columnItem.positionedItem.frame.apply {
                                    y += verticalOffsetAdjustment
                                }
                            }
                        }
                    }

                    positionedArticlesSubject.onNext(it)
                }
            }
        }
    }

    fun load(
        items: Array<NewsItem>,
        spec: LayoutSpecification,
        assetAccess: AssetAccess,
        textScale: Double,
        viewInfo: ViewInfo,
        logContext: Map<String, Any?>? = null
    ) {
        // A load requested while another is running waits for it; only the latest one is kept.
        synchronized(this) {
            // The waiting request keeps its own arguments and re-enters load later.
            if (loading) {
                pendingLoad = { load(items, spec, assetAccess, textScale, viewInfo, logContext) }
                return
            }
            loading = true
        }
        Log.debug("Start feed layout")
        ExecutorPool.cpuPoolExecutor.execute {
            try {
                loadEventSubject.onNext(LoadEvent.START)

                log.clearContext()
                logContext?.let { log.addContext(it) }
                val driver = driverFactory.makeDriver(
                    assetAccess,
                    spec,
                    log,
                    textScale,
                    viewInfo
                )

                // Returning here still runs the finally block, so loading is cleared and END is
                // emitted.
                if (driver == null) {
                    log.warn("Couldn't create a driver for view", context = mapOf("viewInfo" to viewInfo))
                    return@execute
                }

                val newSource = Source(items = items, viewInfo = viewInfo)

                // Equal Source means layout is skipped and only the skip notice fires; spec and
                // textScale are not part of Source, so a change to only those also skips.
                if (newSource != source) {
                    val positionedItemsList = driver.process(items, spec)
                    source = newSource

                    // Only rows whose first item is an article are kept, and from them only
                    // article items, for image lookup; the full row list is what gets cached and
                    // published.
                    val positionedArticlesList = positionedItemsList.mapNotNull { row ->
                        row.firstOrNull().let { firstItem ->
                            when (firstItem) {
                                is ListPositionedItem.Article -> row.mapNotNull { item ->
                                    (item as? ListPositionedItem.Article)?.positionedArticle
                                }
                                else -> null
                            }
                        }
                    }

                    imagesSubject.onNext(FeedStylingControllerKt.findImages(positionedArticlesList.flatten()))
                    // Sharing the lock with changeItemHeight keeps a resize from running between
                    // the cache write and its emission.
                    synchronized(this) {
                        positionedItemsCache = positionedItemsList
                        positionedArticlesSubject.onNext(positionedItemsList)
                    }
                } else {
                    skipLayoutSubject.onNext(Unit)
                }
            } finally {
                // Clearing loading and taking the waiting request in one locked step means a load
                // arriving now either waits or starts itself; the waiting one runs after END,
                // outside the lock.
                val next = synchronized(this) { loading = false; pendingLoad.also { pendingLoad = null } }
                loadEventSubject.onNext(LoadEvent.END)
                next?.invoke()
            }
        }
    }

    /**
     * A load with this viewInfo then lays out again, because its Source differs from the stored
     * one.
     */
    fun setNewViewInfo(viewInfo: ViewInfo) {
        if (source?.viewInfo != viewInfo) {
            invalidate()
        }
    }
}
