/*
 * Turns laid-out feed rows into Android view hierarchies and answers the list controller's
 * delegate calls for frames, views, taps and view release. Rows of positioned items come from the
 * styling controller's positionedArticles stream into a volatile holding field. The list's reload
 * then makes itemFrames copy them into the field that viewAt and didSelectItem read on the main
 * thread. Each cell is a NewsItemView whose children come from a view pool: showItem handles the
 * top-level Styling item, and showItems recurses through nested children, picking a pooled view
 * for each display item kind. Banner-ad rows embed a view from the banner provider and report its
 * height changes back to the styling controller, and images are filled from Picasso's memory
 * cache, the image cache's nearest match or a drawable.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Layout
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executor

/**
 * Delegate of the list controller; the tap handler's Boolean becomes didSelectItem's result, and
 * with a null banner provider banner rows show only their styling background.
 */
class News3000LayoutViewProvider(
    private val context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val listController: News3000ListController,
    private val articleTapHandler: (NewsArticle) -> Boolean,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
) : News3000ListController.News3000ListControllerDelegate {
    /**
     * Rows then items, matching NewsListIndex.row and .item; only itemFrames assigns it, so viewAt
     * and taps always index the same snapshot whose frames the list last received.
     */
    private var positionedItems: List<List<ListPositionedItem>> = emptyList()
    /**
     * Written by the positionedArticles subscription; Volatile so the main thread's read in
     * itemFrames sees the list most recently published from another thread.
     */
    @Volatile private var latestPositionedItems: List<List<ListPositionedItem>> = emptyList()
    /**
     * Display density scale from Helpers, handed to layoutUrl when a sized image request is built.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Supplies reusable frames, label wrappers, image cards, style cards and gradient views;
     * releaseView hands hierarchies back here.
     */
    private val viewPool = News3000ViewPool(context)
    /**
     * Holds the positionedArticles subscription between viewDidAppear and viewDidDisappear.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Both Picasso values are only reached through success callbacks, so work waits until the
     * Single yields its value.
     */
    private val picasso: Single<Picasso> = PicassoHolder.picasso
    private val picassoLruCache: Single<LruCache> = PicassoHolder.lruCache
    /**
     * Used when the exact request is not in Picasso's memory LRU, to look for a matching or larger
     * cached image.
     */
    private val imageCache: ImageCache = ImageCache(
        PicassoHolder.cache,
        NetworkStateProvider(context),
    )
    /**
     * Image-cache callbacks are moved onto this executor before Picasso loads into a view.
     */
    private val uiExecutor: Executor = ExecutorPool.uiExecutor

    // Finds the deepest display item under the location that targets an article, falling back to this item
    private fun drillToTapTarget(positionedItem: PositionedItem, location: LayoutPoint, offset: LayoutRect, depth: Int): DisplayItem? {
        // Child frames are relative to their parent, so the offset accumulates level by level; a
        // child at (10, 5) inside a parent at (100, 200) is tested as (110, 205).
        val frame = positionedItem.frame.moving(offset.origin.x, offset.origin.y)
        // Null prunes this branch, so mapNotNull drops it from the parent's candidates.
        if (!frame.contains(location)) {
            return null
        }
        // Children are searched in list order and the first hit with an article tap target wins;
        // if none, this item's own display item is returned whatever its tap target, and the
        // caller checks the type.
        val targetDisplayItem = positionedItem.children
            .mapNotNull { drillToTapTarget(it, location, frame, depth + 1) }
            .firstOrNull { it.tapTarget is EvaluationNamespaceArticleWrapper }
            ?: positionedItem.displayItem.apply { this.tapTarget }

        return targetDisplayItem
    }

    /**
     * Builds a cell for a banner-ad row: the styling background first, then the provider's ad view
     * placed below the top inset.
     */
    private fun makeBannerAdView (index: NewsListIndex, bannerAd: ListPositionedItem.BannerAd): NewsItemView {
        val ad = bannerAd.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        // showItem adds the styling container as the first child, so the ad view added later draws
        // above it.
        val view = NewsItemView(context).apply {
            showItem(bannerAd.positionedItem, this)
        }

        val bannerView = bannerAdViewProvider?.bannerViewForBanner(ad)
        if (bannerView != null) {
            // An Android view can have only one parent and addView throws otherwise, so a banner
            // view still attached to an earlier cell is detached first.
            if (bannerView.parent != null) {
                (bannerView.parent as ViewGroup).removeView(bannerView)
            }
            val adViewHeight = bannerView.height
            val displayItem = bannerAd.positionedItem.displayItem
            // Only Styling items carry padding; for any other kind the ad sits at y 0 and height
            // reports add nothing.
            val inset = when (displayItem) {
                is DisplayItem.Styling -> displayItem.padding
                else -> null
            }
            // The listener reports pixels; they are converted to dp and the inset height is added,
            // so if the conversion gives 50 dp and the inset height is 16, the row is resized to
            // 66.
            bannerView.setHeightChangeListener {
                feedStylingController.changeItemHeight(
                    index,
                    Helpers.convertPixelsToDp(context, it) + (inset?.height ?: 0.0)
                )
            }
            view.addView(bannerView)
            // x is always 0; only the top inset shifts the ad down.
            bannerView.setOrigin(LayoutRect.point(0.0, inset?.top ?: 0.0))
        }
        return view
    }

    /**
     * Clipping is turned off on the cell so shadows and children of nested views can draw past its
     * bounds.
     */
    private fun makeView(positionedItem: ListPositionedItem): NewsItemView {
        val view = NewsItemView(context).apply {
            clipChildren = false
            clipToOutline = false
            clipToPadding = false
        }

        showItem(positionedItem.positionedItem, view)
        return view
    }

    private fun showItem(positionedItem: PositionedItem, view: NewsItemView) {
        // Colour mode is fixed here and passed down unchanged through every showItems level.
        val colorMode = ColorMode.LIGHT

        when (val displayItem: DisplayItem = positionedItem.displayItem) {
            is DisplayItem.Styling -> {
                val stylingView = viewPool.dequeueView().apply {
                    clipChildren = false
                    clipToOutline = false
                    clipToPadding = false
                }
                view.addView(stylingView)
                // The cell takes the item's frame, and the styling view gets the same size but
                // origin zero, since its position is relative to the cell.
                view.setFrame(positionedItem.frame)
                stylingView.setFrame(positionedItem.frame)
                stylingView.setOrigin(LayoutPoint.zero)
                stylingView.setBackgroundColor(displayItem.backgroundColor.color(colorMode))

                showItems(positionedItem.children, stylingView, stylingView, colorMode)
            }
            is DisplayItem.Image,
            is DisplayItem.Text,
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer -> {
                // Rows must be wrapped in a Styling item; any other kind at the top level is
                // treated as a layout error rather than drawn.
                throw IllegalStateException("Unexpected top-level display item in $positionedItem")
            }
        }
    }

    /**
     * Items are added to the parent in list order, so later items draw above earlier ones, and
     * nested Styling items recurse with their card as the new parent.
     */
    @SuppressLint("WrongConstant")
    private fun showItems(positionedItems: List<PositionedItem>, view: FrameLayout, outermostView: FrameLayout, colorMode: ColorMode) {
        positionedItems.forEach { positionedItem: PositionedItem ->
            when (val displayItem = positionedItem.displayItem) {
                is DisplayItem.Text -> {
                    val labelWrapperView = viewPool.dequeueLabelWrapper().apply {
                        clipChildren = false
                        clipToOutline = false
                        clipToPadding = false
                    }
                    view.addView(labelWrapperView)
                    labelWrapperView.setFrame(positionedItem.frame)

                    // The label's frame is in the wrapper's coordinates; a 200 by 40 item with
                    // padding 8 on every side gives a label at (8, 8) sized 184 by 24.
                    val invertedFrame = LayoutRect(0.0, 0.0, positionedItem.frame.width, positionedItem.frame.height)

                    val labelView: TextView = labelWrapperView.label.apply {
                        setTextColor(displayItem.foregroundColor.color(colorMode))
                        typeface = displayItem.fontDescriptor.typeface
                        textSize = displayItem.fontDescriptor.size.toFloat()
                        // First argument is extra spacing added to each line, second multiplies
                        // the line height.
                        setLineSpacing(displayItem.lineSpacing.toFloat(), displayItem.lineHeightMultiplier.toFloat())
                        letterSpacing = 0f
                        includeFontPadding = true
                        // No line limit, so the text wraps to fill whatever frame the layout gave
                        // it.
                        maxLines = Integer.MAX_VALUE
                        // These setters exist only from API 23, 26 and 28 respectively, hence the
                        // version guards.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                            textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                            breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            justificationMode = Layout.JUSTIFICATION_MODE_NONE
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isFallbackLineSpacing = true
                        }

                        text = displayItem.spannableString

                        // Sets the label to the position that's inside the padding
                    }
                    labelView.setFrame(invertedFrame.inset(displayItem.padding))

                    // Sets it to the right frame initially
                    labelWrapperView.setFrame(positionedItem.frame)
                    labelWrapperView.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
                }
                is DisplayItem.Image -> {
                    val imageView = viewPool.dequeueImageView()
                    val cancelToken = imageView.cancelToken
                    // A pooled image view may still hold an earlier image or a cancelled token;
                    // these checks only log.
                    if (imageView.imageView.drawable != null) {
                        Log.debug("Image in image view is not null")
                    }
                    if (cancelToken.isCancelled) {
                        Log.debug("Image loading has been cancelled for this image")
                    }
                    view.addView(imageView)
                    imageView.setFrame(positionedItem.frame)
                    imageView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    imageView.elevation = 0f
                    when (displayItem.mode) {
                        ImageNode.Mode.FIT -> imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageNode.Mode.FILL -> imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    when (displayItem.imageCrop) {
                        ImageNode.Crop.NONE -> imageView.radius = 0f
                        ImageNode.Crop.CIRCLE -> imageView.radius = (dpToPixels(positionedItem.frame.width) / 2.0).toFloat()
                    }
                    // Cancelling the token aborts any Picasso request that targets this image
                    // view.
                    cancelToken.whenCancelled {
                        picasso.success { picasso -> picasso.cancelRequest(imageView.imageView) }
                    }
                    when (val content = displayItem.content) {
                        is DisplayItem.Image.ImageContent.URL -> {
                            // A null URL means no image is requested for this item.
                            val requestedSize = imageURLMaker.layoutUrl(displayItem, screenScale)
                            requestedSize?.let {
                                picassoLruCache.success { lruCache ->
                                    val memoryCacheHit = lruCache[requestedSize.toString()]
                                    if (memoryCacheHit != null) {
                                        imageView.imageView.setImageBitmap(memoryCacheHit)
                                    } else {
                                        // On a miss, the image cache's match is loaded on the UI
                                        // executor; a null match leaves the view without a new
                                        // image.
                                        imageCache.matchingOrLargestImageInMemoryCache(requestedSize) { matchedDiskCache ->
                                            uiExecutor.execute {
                                                if (matchedDiskCache != null) {
                                                    picasso.success { picasso ->
                                                        if (!cancelToken.isCancelled) {
                                                            picasso.load(matchedDiskCache.toString())
                                                                .priority(Picasso.Priority.HIGH)
                                                                .takeUnless { cancelToken.isCancelled }
                                                                ?.into(imageView.imageView)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        is DisplayItem.Image.ImageContent.Image -> {
                            // Inline images skip all caching and are set directly.
                            imageView.imageView.setImageDrawable(content.image)
                        }
                    }
                }
                is DisplayItem.Rectangle -> {
                    // A solid colour uses a plain pooled view; a gradient needs the pooled
                    // gradient view.
                    val rectangleView: FrameLayout = when (val background = displayItem.background) {
                        is DisplayItem.Rectangle.Background.Color -> {
                            viewPool.dequeueView().apply {
                                setBackgroundColor(background.color.color(colorMode))
                            }
                        }
                        is DisplayItem.Rectangle.Background.Gradient -> {
                            viewPool.dequeueGradientView().apply {
                                val gradient = background.gradient
                                setGradient(gradient.startPoint, gradient.endPoint, gradient.type, gradient.colors, gradient.locations, colorMode)
                            }
                        }
                    }
                    view.addView(rectangleView)
                    rectangleView.setFrame(positionedItem.frame)
                }
                is DisplayItem.Styling -> {
                    // Nested styling uses a card view, which supports corner radius and elevation.
                    val stylingView = viewPool.dequeueStyleView()
                    stylingView.setFrame(positionedItem.frame)
                    stylingView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                    // Children are clipped only when corners are rounded, so they are cut to the
                    // rounded outline; isAlmostZero keeps tiny float radii from turning clipping
                    // on.
                    if (!displayItem.cornerRadius.isAlmostZero()) {
                        val radius = dpToPixels(displayItem.cornerRadius).toFloat()
                        stylingView.radius = radius
                        stylingView.clipChildren = true
                        stylingView.clipToOutline = true
                        stylingView.clipToPadding = true
                    } else {
                        stylingView.radius = 0f
                        stylingView.clipChildren = false
                        stylingView.clipToOutline = false
                        stylingView.clipToPadding = false
                    }
                    val shadow = displayItem.shadow
                    if (shadow != null) {
                        // The shadow radius in dp is converted to pixels and used as the
                        // elevation.
                        stylingView.elevation = dpToPixels(shadow.radius).toFloat()
                    } else {
                        stylingView.elevation = 0f
                    }

                    view.addView(stylingView)

                    // outermostView is passed down unchanged while the styling card becomes the
                    // parent.
                    showItems(positionedItem.children, stylingView, outermostView, colorMode)
                }
                is DisplayItem.Spacer -> {
                }
            }
        }
    }

    /**
     * Finds the first item in any row whose frame contains the location, drills to its deepest
     * article target and calls the handler only for an article wrapper; otherwise returns false.
     */
    override fun didSelectItem(location: LayoutPoint, newsViewController: News3000ListController): Boolean {
        Assertions.assertMainThread()

        val firstItem = positionedItems
            .flatten()
            .firstOrNull { it.positionedItem.frame.contains(location) }
        firstItem?.let {
            // Starts from a zero offset because top-level frames are compared directly with the
            // tap location.
            val tapTarget = drillToTapTarget(firstItem.positionedItem, location, LayoutRect.zero, 0)
            tapTarget?.tapTarget?.let {
                if (it is EvaluationNamespaceArticleWrapper) {
                    return articleTapHandler(it.article)
                }
            }
        }
        return false
    }

    /**
     * Called by the list's reload on the main thread: the latest laid-out rows are taken over here,
     * together with their frames, so viewAt and taps read the rows the list shows.
     */
    override fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        positionedItems = latestPositionedItems
        // Same row and item shape as positionedItems, so each index the list builds from these
        // frames addresses the matching entry in viewAt.
        return positionedItems.map { rows -> rows.map { item -> item.positionedItem.frame } }
    }

    /**
     * Only the children go back to the pool; the NewsItemView itself is not reused, and a
     * still-attached view is only logged.
     */
    override fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        view.children.toList().forEach { viewPool.returnViewHierarchy(it) }
    }

    /**
     * The index must lie inside the snapshot last taken by itemFrames; banner rows get an ad cell
     * and all other rows a styled cell.
     */
    override fun viewAt(index: NewsListIndex, newsViewController: News3000ListController): NewsItemView {
        Assertions.assertMainThread()

        val item: ListPositionedItem = positionedItems[index.row][index.item]
        return when (item) {
            is ListPositionedItem.BannerAd -> {
                makeBannerAdView(index, item)
            }
            else -> makeView(item)
        }
    }

    /**
     * Each emission stores the rows and triggers a reload; every call adds one more subscription,
     * so calls should pair with viewDidDisappear.
     */
    fun viewDidAppear() {
        feedStylingController.positionedArticles
            .subscribeBy {
                // Rows arrive on the layout thread; the main thread takes them over in itemFrames
                // when the list reloads, so frames and views come from the same snapshot.
                latestPositionedItems = it
                listController.reload()
            }
            .disposeIn(disposeBag)
    }

    /**
     * Drops the subscription so no further reloads are triggered; both stored snapshots are kept.
     */
    fun viewDidDisappear() {
        disposeBag.clear()
    }
}
