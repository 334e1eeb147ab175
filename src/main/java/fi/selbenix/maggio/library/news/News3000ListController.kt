/*
 * Drives a vertically scrolling news front page whose rows scroll horizontally. Screen metrics,
 * the latest feed and the layout specification are combined and handed to the feed styling
 * controller. The delegate (the layout view provider built here) supplies item frames and item
 * views for each row. Row scrollers are created only for rows near the viewport and are recycled
 * into a pool as the user scrolls. Taps are mapped to row-local points and sent to the delegate.
 * Debounced scroll changes publish the news articles currently on screen.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Acts as the delegate of every row scroller and forwards those calls to its own delegate with
 * row-based indexes; pull-to-refresh only calls requestFeedRefresh.
 */
@SuppressLint("ClickableViewAccessibility,ViewConstructor")
public class News3000ListController(
  private val activity: Activity,
  private val newsAccess: NewsAccess,
  private val userProfile: UserProfile,
  private val feedConfiguration: NewsFeedClientConfiguration,
  private val groupId: String?,
  id: String,
  private val view: View,
  private val feedUrl: String?,
  private val forcedBackTitle: String? = null,
  precacheImages: Boolean = true,
  private val articleOpener: ((newsArticle: NewsArticle) -> Unit)? = null,
  private val requestFeedRefresh: () -> Unit,
  private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
) : SwipeRefreshLayout.OnRefreshListener, News3000RowScrollViewController.News3000RowScrollViewControllerDelegate {
  /**
   * Emits when a tapped article has an external browser URL; in that case no article screen is
   * opened here.
   */
  private val externalUrlOpenPublisher: PublishSubject<URL> = PublishSubject.create()
  /**
   * Last feed accepted by onFeedUpdated; reload and the skip-layout signal build their loaded view
   * model from it, so it may still be null before the first feed.
   */
  private var feed: NewsFeed? = null
  /**
   * Latest positioned articles from the styling controller, indexed as [row][item] just like
   * NewsListIndex.
   */
  private var positionedItems: List<List<ListPositionedItem>> = listOf()
  /**
   * The view references are nulled in onDestroyView, which is why every use of them is null-safe.
   */
  private var scrollView: NestedScrollView? = view.findViewById(R.id.m_n3k_content_scroll_view)
  private var contentView: TouchInterceptorFrameLayout? = view.findViewById<TouchInterceptorFrameLayout>(R.id.m_n3k_content_view)
  private var progressBar: ProgressBar? = view.findViewById(R.id.m_news_progressbar)
  private var loadingFailedView: TextView? = view.findViewById(R.id.m_news_loading_failed)
  private var newsListContainer: SwipeRefreshLayout? =
    view.findViewById(R.id.m_news_list_refresh_container)
  private var imageCacher: News3000ImageCacher? = null
  private val cpuPoolExecutor: Executor = ExecutorPool.cpuPoolExecutor
  private val feedStylingController: FeedStylingController? =
    FeedStylingControllerHolder.getFeedStylingController(id)
  /**
   * Set in init to layoutViewProvider, which the field below also holds strongly, so the weak
   * reference stays valid while this controller lives; it is empty when there is no styling
   * controller.
   */
  private var delegate: WeakReference<News3000ListControllerDelegate> = WeakReference(null)
  /**
   * Item frames per row in points, refreshed only by reloadItems; row scrollers read their row
   * from it through itemFrames.
   */
  private var frames: List<List<LayoutRect>> = listOf()
  /**
   * Bounding box of each row's item frames, or LayoutRect.zero for an empty row; it is used for
   * visibility, tap hit-testing and row placement.
   */
  private var rowFrames: List<LayoutRect> = listOf()
  /**
   * Row scrollers currently attached to the content view, keyed by row index;
   * unusedRowViewControllers below is the pool of detached ones waiting for reuse.
   */
  private val rowViewControllers: MutableMap<Int, News3000RowScrollViewController> = mutableMapOf()
  private val unusedRowViewControllers: MutableList<News3000RowScrollViewController> = mutableListOf()
  private val disposeBag: CompositeDisposable = CompositeDisposable()
  private val displayInfoPublishSubject: PublishSubject<DisplayInfo> = PublishSubject.create()
  private val newsFeedPublishSubject: PublishSubject<NewsFeed> = PublishSubject.create()
  private val appConfigPublishSubject: PublishSubject<AppConfig> = PublishSubject.create()
  private val layoutViewProvider: News3000LayoutViewProvider?
  private var listenToTaps: Boolean = true
  /**
   * Posts to the main looper; the visible-index debounce below uses it as its scheduler.
   */
  public val delayHandler: Handler = Handler(Looper.getMainLooper())
  /**
   * combineLatest emits nothing until each of the three sources has emitted at least once, then
   * emits again whenever any one of them changes.
   */
  private val combinedNewsObservable: Observable<N3KSourceData> = Observable.combineLatest(
    displayInfoPublishSubject,
    newsFeedPublishSubject,
    ConfigSelectorHolder.specObservable,
    { displayInfo, newsFeed, spec -> Triple(displayInfo, newsFeed, spec) }
  ).flatMapMaybe { (displayInfo, newsFeed, spec) ->
    // Only emit once a layout specification is available.
    val news3000Config = spec.specification ?: return@flatMapMaybe Maybe.empty<N3KSourceData>()
    // Flattens the display info into the source data so the subscriber in init reads every field
    // from a single object.
    Maybe.just(
      N3KSourceData(displayInfo.rect, displayInfo.density, displayInfo.textScale, newsFeed, news3000Config)
    )
  }

  /**
   * Scratch rect reused by visibleRowsWithExtraHeightRatio, so each scroll event does not allocate
   * a rect for every row.
   */
  private val rowFrame: Rect = Rect()
  private val screenScale: Int = Helpers.getDisplayDpiScaleCeiled(activity)
  private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
  private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

  public val externalUrlOpenObservable: Observable<URL>
    get() = externalUrlOpenPublisher

  private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
  private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()

  public val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>>
    get() = visibleNewsArticlesPublisher

  init {
    val resources = view.resources
    val displayMetrics = resources.displayMetrics

    val screenWidthPx: Int = displayMetrics.widthPixels
    val screenHeightPx: Int = displayMetrics.heightPixels

    val density = displayMetrics.density
    val scaledDensity = displayMetrics.scaledDensity
    // Ratio of the user's font scale to the display density, e.g. scaledDensity 3.3 over density
    // 3.0 gives a textScale of 1.1.
    val textScale = scaledDensity / density
    // Screen bounds in points, e.g. 1080x2400 px at density 3.0 becomes a 360x800 rect.
    val rect = LayoutRect(0.0, 0.0, screenWidthPx.toDouble() / density, screenHeightPx.toDouble() / density)
    val displayInfo = DisplayInfo(rect, density.toDouble(), textScale.toDouble())

    // Unlike the rect above, this size stays in raw pixels and is used only to build image URLs.
    val n3kSize = Size(screenWidthPx.toDouble(), screenHeightPx.toDouble())

    val imageUrlMaker = News3000ImageURLMaker(size = n3kSize, screenScale = screenScale)
    if (precacheImages) {
      // Images are precached only when the constructor flag allows it; otherwise imageCacher stays
      // null and the image stream below does nothing.
      imageCacher = News3000ImageCacher(imageUrlMaker) { }
    }

    if (feedStylingController != null) {
      // The provider receives this controller and the click callback, so its item views report
      // clicks through onArticleClick.
      layoutViewProvider = News3000LayoutViewProvider(
        view.context, imageUrlMaker, feedStylingController, this, {
          onArticleClick(it)
        }, bannerAdViewProvider
      )

      feedStylingController.imagesObservable.subscribeBy(
        onNext = { images ->
          imageCacher?.precache(images)
        }
      ).disposeIn(disposeBag)

      // When the styling controller skips layout, the view model switches to loaded for the
      // current feed, which ends the refresh indicator.
      feedStylingController.skipLayoutObservable.subscribeBy {
        setViewModel(ViewModel.newLoadedViewModel(feed))
      }.disposeIn(disposeBag)

      feedStylingController.positionedArticles
        .subscribeBy {
          positionedItems = it
        }.disposeIn(disposeBag)
    } else {
      layoutViewProvider = null
    }

    delegate = WeakReference(layoutViewProvider)

    contentView?.setBackgroundColor(Color.WHITE)

    scrollView?.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
      override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int,
      ) {
        // Uses a 10% margin, so rows just outside the viewport are already built when scrolled
        // into view.
        val visibleRows = getVisibleRows().toSet()
        // Set differences, e.g. visible {2,3,4} with scrollers for {1,2,3} recycles row 1 and
        // displays row 4.
        val fullyRecycledRows = rowViewControllers.keys.subtract(visibleRows)
        val unrecycledRows = visibleRows.subtract(rowViewControllers.keys)

        recycleRowScrollers(fullyRecycledRows)
        unrecycledRows.forEach { displayRowScroller(it) }

        // The visible-index stream is fed only when the set of attached rows changes, not on every
        // scroll pixel.
        if (fullyRecycledRows.isNotEmpty() || unrecycledRows.isNotEmpty()) {
          postVisibleIndexesAfterVisibleRowsChanged()
        }
      }
    })

    newsListContainer?.setOnRefreshListener(this)

    contentView?.isClickable = true
    // The handler always returns false, so the touch still reaches the scroll views and children
    // while the tap is checked here.
    contentView?.tapHandler = { motionEvent: MotionEvent? ->
      if (listenToTaps) {
        val handled = tapAction(motionEvent)
        listenToTaps = !handled
      }
      false
    }

    // Rows are rebuilt only when the scroll view had zero width or height before, such as at its
    // first layout, and not on later size changes.
    scrollView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, oldRight, oldBottom ->
      if (oldRight != 0 && oldBottom != 0) {
        return@addOnLayoutChangeListener
      }

      reloadItems()
    }

    userProfile.addAppConfigListener(object : UserProfile.AppConfigListener {
      override fun onAppConfigUpdated() {
        val appConfig = userProfile.getAppConfig()
        appConfigPublishSubject.onNext(appConfig)
      }
    })

    // Loading stops silently when the spec is disabled, the feed has no items, or no asset pack
    // access is available.
    combinedNewsObservable.subscribeBy(
      onNext = { sourceData: N3KSourceData ->
        if (!sourceData.news3000Config.enable) {
          return@subscribeBy
        }

        val items2000 = sourceData.feed.items ?: return@subscribeBy
        val assetAccess = AssetPackHolder.cachingAssetAccess ?: return@subscribeBy

        feedStylingController?.load(
          items = items2000,
          spec = sourceData.news3000Config,
          assetAccess = assetAccess,
          textScale = sourceData.textScale,
          viewInfo = ViewInfo(
            colorMode = ColorMode.LIGHT,
            density = sourceData.density,
            rect = sourceData.rect
          ),
          logContext = mapOf(
            Pair("feedURL", feedUrl ?: "")
          )
        )
      }
    ).disposeIn(disposeBag)

      // Gives the styling controller the initial view info straight away, before the combined
      // stream first emits.
      feedStylingController?.setNewViewInfo(
        ViewInfo(
          colorMode = ColorMode.LIGHT,
          density = displayInfo.density,
          rect = displayInfo.rect,
        )
      )
      // Both emissions happen on a pool thread, so the combined chain and
      // feedStylingController.load are triggered off the main thread.
      cpuPoolExecutor.execute {
        val appConfig = userProfile.getAppConfig()
        if (appConfig != null) {
          appConfigPublishSubject.onNext(appConfig)
        }
        displayInfoPublishSubject.onNext(displayInfo)
      }

      // Passes a row set on only after 300 ms without a further change, and drops a set equal to
      // the previous one; delivery on the main looper keeps the row-controller map access below on
      // the main thread.
      val debouncedVisibleIndexes = visibleIndexesOnScrollingChangedPublisher
        .debounce(300L, TimeUnit.MILLISECONDS, Schedulers.from(Executor { delayHandler.post(it) }))
        .distinctUntilChanged()

      debouncedVisibleIndexes
        .map { visibleIndexesOnRows(it) }
        .map { articlesForIndexes(it) }
        .subscribe(visibleNewsArticlesPublisher)
    }

  private fun addChild(controller: News3000RowScrollViewController) {
    contentView?.addView(controller.scrollView)
  }

  /**
   * Indexes outside positionedItems, or items without an article, are dropped instead of failing.
   */
  private fun articlesForIndexes(collection: Collection<NewsListIndex>): List<NewsArticle> = collection.mapNotNull {
    this.positionedItems.getOrNull(it.row)?.getOrNull(it.item)?.article?.articleItem?.articleInfo?.article
  }

  /**
   * Takes the most recently released scroller from the pool, or builds a new one when the pool is
   * empty.
   */
  private fun dequeueRowScroller(): News3000RowScrollViewController {
    val controller = if (unusedRowViewControllers.isEmpty()) null else unusedRowViewControllers.removeLast()
    return controller ?: News3000RowScrollViewController(view.context)
  }

  /**
   * Requires rowIndex to be inside frames and rowFrames, which reloadItems fills together.
   */
  private fun displayRowScroller(rowIndex: Int) {
    val itemFrames = frames[rowIndex]
    val controller = dequeueRowScroller()
    controller.setRowData(itemFrames, rowIndex)
    controller.setDelegate(WeakReference(this))
    rowViewControllers[rowIndex] = controller
    addChild(controller)

    // The row spans the full view width, converted from pixels to points, and takes its y position
    // and height from the row's bounding box.
    controller.scrollView.setFrame(
      x = 0.0,
      y = rowFrames[rowIndex].y,
      width = view.width.toDouble().pxToPoints(),
      height = rowFrames[rowIndex].height
    )

    controller.reloadItems()
  }

  private fun getVisibleRows(): List<Int> {
    val offsetAlphaPercentage = 0.1
    return visibleRowsWithExtraHeightRatio(offsetAlphaPercentage)
  }

  /**
   * External URLs win, then a supplied articleOpener; otherwise the built-in article activity is
   * started and its result becomes the click result.
   */
  private fun onArticleClick(article: NewsArticle): Boolean = if (article.externalBrowserUrl != null) {
    externalUrlOpenPublisher.onNext(article.externalBrowserUrl)
    true
  } else if (articleOpener != null) {
    articleOpener.invoke(article)
    true
  } else {
    NewsArticleActivity.startActivity(
      activity,
      newsAccess,
      userProfile,
      feedConfiguration.articlesDisplayConfiguration,
      feedConfiguration.adSlotIdentifier,
      localeContext,
      null,
      PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
      article,
      newsPaywall,
      groupId,
      forcedBackTitle = forcedBackTitle,
    )
  }

  /**
   * Uses no margin, unlike getVisibleRows, so only rows that actually intersect the viewport are
   * reported.
   */
  private fun postVisibleIndexesAfterVisibleRowsChanged() {
    val visibleRows = visibleRowsWithExtraHeightRatio(offsetAlphaPercentage = 0.0)
    visibleIndexesOnScrollingChangedPublisher.onNext(visibleRows.toSet())
  }

  private fun recycleRowScroller(rowIndex: Int) {
    val controller = rowViewControllers[rowIndex]

    // The scroller is detached and reset before it enters the pool; a missing entry is only
    // logged.
    if (controller != null) {
      controller.removeFromParent()
      controller.prepareForReuse()

      rowViewControllers.remove(rowIndex)
      unusedRowViewControllers.add(controller)
    } else {
      Log.error("No scroller found at $rowIndex")
    }
  }

  private fun recycleRowScrollers(rowIndexes: Set<Int>) {
    for (rowIndex: Int in rowIndexes) {
      recycleRowScroller(rowIndex)
    }
  }

  /**
   * Must run on the main thread because it changes views and the row-controller map.
   */
  private fun reloadItems() {
    Assertions.assertMainThread()

    val contentView = contentView ?: return
    // Every attached row goes back to the pool first, since the new frames can differ in count and
    // position.
    removeAllViews()
    val delegate = delegate.get()
    frames = delegate?.itemFrames(this) ?: listOf()

    rowFrames = frames.map { row ->
      if (row.isEmpty()) {
        LayoutRect.zero
      } else {
        row.reduce { acc, layoutRect -> acc.union(layoutRect) }
      }
    }

    // With no rows the content keeps its previous height, but all row scrollers have already been
    // detached.
    if (rowFrames.isEmpty()) {
      return
    }

    // The content height is the lowest edge of all rows, e.g. rows ending at 200 and 450 points
    // make the content 450 points tall before conversion to pixels.
    val bottomPoints = rowFrames.reduce { acc, layoutRect ->
      acc.union(layoutRect)
    }.maxY

    contentView.layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      bottomPoints.dpToPixels().toInt()
    )

    for (rowIndex in getVisibleRows()) {
      displayRowScroller(rowIndex)
    }
  }

  private fun removeAllViews() {
    // Copies the keys because recycleRowScroller removes entries from the map while this loop
    // runs.
    for (key in rowViewControllers.keys.toIntArray()) {
      recycleRowScroller(key)
    }
  }

  /**
   * Acts only on ACTION_UP; the coordinates are in content-view pixels, which is the same space
   * toAndroidRectInPixels produces for rowFrames.
   */
  private fun tapAction(event: MotionEvent?): Boolean {
    if (event == null || event.action != MotionEvent.ACTION_UP) {
      return false
    }

    val rowIndex = rowFrames.indexOfFirst {
      val rect = it.toAndroidRectInPixels()
      rect.contains((event.x).toInt(), (event.y).toInt())
    }

    if (rowIndex == -1) {
      return false
    }

    val rowViewController = rowViewControllers[rowIndex]
    if (rowViewController != null) {
      val itemTapLocation = MutableLayoutPoint(event.x.pxToPoints(), event.y.pxToPoints())
      // Shifts x by the row's horizontal scroll so the point is in row content space, e.g. a tap
      // at 100 points in a row scrolled 200 points selects the item at x 300; y is unchanged.
      val movedLocation = itemTapLocation.moving(rowViewController.scrollView.scrollX.toDouble().pxToPoints(), 0.0)
      val delegateValue = delegate.get()

      if (delegateValue != null) {
        // The delegate's answer decides whether listenToTaps is turned off.
        return delegateValue.didSelectItem(movedLocation, this)
      }
    }

    return false
  }

  /**
   * Rows without an attached scroller contribute nothing, so rows recycled before the debounce
   * fires are left out.
   */
  private fun visibleIndexesOnRows(rowIndexes: Set<Int>): Set<NewsListIndex> {
    val visibleIndexes: MutableSet<NewsListIndex> = mutableSetOf()
    for (rowIndex in rowIndexes) {
      val rowViewController = rowViewControllers[rowIndex]
      if (rowViewController != null) {
        for (index in rowViewController.getVisibleIndexes()) {
          visibleIndexes.add(NewsListIndex(rowIndex, index))
        }
      }
    }

    return visibleIndexes
  }

  private fun visibleRowsWithExtraHeightRatio(offsetAlphaPercentage: Double): List<Int> {
    val scrollView = scrollView ?: return listOf()
    val width = scrollView.measuredWidth
    val height = scrollView.measuredHeight
    val scrollTop = scrollView.scrollY
    // The margin is added once above and twice below, e.g. height 2000 px, ratio 0.1 and scrollY
    // 1000 give a test range from 800 to 3400 px.
    val verticalAlphaOffsetPixels = (height * offsetAlphaPercentage).toInt()

    val rect = Rect(
      0,
      scrollTop - verticalAlphaOffsetPixels,
      width,
      scrollTop + height + verticalAlphaOffsetPixels * 2
    )

    val rows = mutableListOf<Int>()

    rowFrames.forEachIndexed { index, rowFrame ->
      rowFrame.toAndroidRectInPixels(this.rowFrame)

      if (rect.intersects(this.rowFrame.left, this.rowFrame.top, this.rowFrame.right, this.rowFrame.bottom)) {
        rows.add(index)
      }
    }

    return rows
  }

  public fun cancelRefreshing() {
    newsListContainer?.isRefreshing = false
  }

  /**
   * Throws if the scroller's rowIndex is outside the current frames.
   */
  override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> = frames[rowViewController.rowIndex]

  /**
   * After this, UI methods do nothing and the subscriptions in disposeBag stop; clear leaves the
   * bag usable.
   */
  public fun onDestroyView() {
    scrollView = null
    contentView = null
    progressBar = null
    loadingFailedView = null
    newsListContainer = null

    disposeBag.clear()
  }

  /**
   * Null feeds and feeds equal to the current one are ignored, so repeated identical updates
   * trigger no new layout.
   */
  public fun onFeedUpdated(newFeed: NewsFeed?) {
    val currentFeed = this.feed
    if (newFeed == null) return
    if (currentFeed == null || currentFeed != newFeed) {
      feed = newFeed

      setViewModel(ViewModel.newRefreshingViewModel(newFeed))
      // Publishing on the pool thread keeps the combined load off the caller's thread.
      cpuPoolExecutor.execute {
        newsFeedPublishSubject.onNext(newFeed)
      }

      newFeed.bannerAds?.let {
        bannerAdViewProvider?.preloadAds(it.toList())
      }
    }
  }

  // Android Lifecycle methods:
  public fun onPause() {
    listenToTaps = false
  }

  override fun onRefresh() {
    requestFeedRefresh.invoke()
  }

  public fun onResume() {
    listenToTaps = true
  }

  override fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController) {
    delegate.get()?.releaseView(view, this)
  }

  /**
   * Order matters: rows are rebuilt before visible indexes are posted, so the posted set reflects
   * the new rows.
   */
  public fun reload() {
    UiThreadExecutor.execute {
      setViewModel(ViewModel.newLoadedViewModel(feed))
      reloadItems()
      postVisibleIndexesAfterVisibleRowsChanged()
    }
  }

  public fun scrollToTop() {
    scrollView?.scrollTo(0, 0)
  }

  public fun setBackgroundColor(color: Int) {
    scrollView?.setBackgroundColor(color)
    contentView?.setBackgroundColor(color)
  }

  /**
   * The progress bar is always hidden; both loading and refreshing are shown only through the
   * swipe-refresh spinner.
   */
  public fun setViewModel(viewModel: ViewModel) {
    progressBar?.visibility = View.INVISIBLE
    loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
    newsListContainer?.isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
  }

  /**
   * Row index and item index are combined into a NewsListIndex; with no delegate this throws
   * instead of returning a view.
   */
  override fun viewAt(index: Int, rowViewController: News3000RowScrollViewController): NewsItemView {
    val listController = delegate.get() ?: throw IllegalStateException("Delegate was nil but received a delegate call from a row")
    return listController.viewAt(NewsListIndex(rowViewController.rowIndex, index), this)
  }

  public fun viewDidAppear() {
    layoutViewProvider?.viewDidAppear()
  }

  public fun viewDidDisappear() {
    layoutViewProvider?.viewDidDisappear()
  }

  /**
   * Implemented by the layout view provider; frames are returned as [row][item] in points, and
   * indexes use the same row and item order.
   */
  public interface News3000ListControllerDelegate {
    public fun itemFrames(controller: News3000ListController): List<List<LayoutRect>>
    public fun viewAt(index: NewsListIndex, controller: News3000ListController): NewsItemView
    public fun didSelectItem(location: LayoutPoint, controller: News3000ListController): Boolean
    public fun releaseView(view: NewsItemView, controller: News3000ListController)
  }

  /**
   * rect is in points, density is pixels per point, and textScale is the font scale relative to
   * density.
   */
  public data class DisplayInfo(val rect: LayoutRect, val density: Double, val textScale: Double)

  /**
   * The values that feedStylingController.load needs, taken from one combined emission.
   */
  public data class N3KSourceData(
    val rect: LayoutRect,
    val density: Double,
    val textScale: Double,
    val feed: NewsFeed,
    val news3000Config: LayoutSpecification,
  )
}
