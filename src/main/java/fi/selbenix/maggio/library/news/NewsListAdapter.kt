/*
 * Feeds a RecyclerView with a news front page built from a NewsFeed. setContentWithResponse stores
 * the feed, asks the optional banner provider to preload its ads and has the layouter flatten the
 * items into typed NewsListItem entries. getItemViewType maps each entry to a ViewType ordinal,
 * onCreateViewHolder inflates and pads a matching holder, and onBindViewHolder dispatches on the
 * holder's exact class to fill headers, ads or article cells. Article binding picks a
 * NewsListCellStyle from the parent's width in dp and the article's layout style, then sets
 * visibility, text, spans, images, paywall indicators, margins and orientation. Recycling and
 * attaching a view each emit on visibleViewsChanged.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.core.graphics.ColorUtils
import androidx.percentlayout.widget.PercentRelativeLayout
import androidx.recyclerview.widget.RecyclerView
import fi.kymensanomat.android.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.isFullWidthCellViewType
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Until setContentWithResponse has been called, listItems is null, so the adapter reports zero
 * items and binds nothing.
 */
class NewsListAdapter(
    private val context: Context,
    private val cellStyleFactory: NewsListCellStyleFactory,
    private val onClickListener: (NewsArticle) -> Unit,
    private val layouter: NewsListColumnLayouter,
    private val newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val frontSectionBannerAdViewProvider: FrontSectionBannerAdViewProvider?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each constant's ordinal is the integer view type handed to RecyclerView, and
     * onCreateViewHolder maps it back by ordinal, so reordering or inserting constants changes
     * those integers everywhere they are compared.
     */
    enum class ViewType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        BIG_TEXT_ONLY,
        TOP_IMAGE,
        TOP_IMAGE_REDUCED_WIDTH,
        TOP_IMAGE_OVERLAY,
        SMALL_TOP_IMAGE,
        SMALL_LEFT_RIGHT_IMAGE,
        SMALL_LIST,
        BIG_RIGHT_HALF_IMAGE,
        RIGHT_IMAGE_OVERLAY,
        SMALL_ITEMS_LIST_HEADER,
        VISUAL_GROUP_ROW_BREAKER,
        FULL_WIDTH_TEXT,
        AD
    }

    /**
     * Kinds of entry in listItems. Every kind except ARTICLE maps to exactly one ViewType; ARTICLE
     * entries are split into the article view types by the layouter.
     */
    enum class ListItemType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        SMALL_LIST_ITEMS_HEADER,
        ARTICLE,
        VISUAL_GROUP_ROW_BREAKER,
        AD
    }

    /**
     * The class of item depends on type: binding casts ARTICLE entries to NewsArticle, header
     * entries to String and AD entries to NewsBannerAd with as?, while row breakers never read
     * item.
     */
    class NewsListItem internal constructor(val type: ListItemType, val item: Any)

    /**
     * Width buckets chosen by viewFormat from a width in dp: up to 500 is COMPACT, up to 900 is
     * REGULAR, anything wider is SUPERWIDE.
     */
    enum class ViewFormat {
        COMPACT,
        REGULAR,
        SUPERWIDE
    }

    /**
     * The feed last passed to setContentWithResponse; it is compared there with the incoming feed
     * to skip rebuilding an equal one.
     */
    var newsFeed: NewsFeed? = null
        private set

    /**
     * The flattened entries built by the layouter; an adapter position is a direct index into this
     * list.
     */
    var listItems: List<NewsListItem>? = null
        private set

    /**
     * Emits Unit, with no payload, whenever a holder is recycled or attached to the window.
     */
    private val visibleViewsChangedPublisher: PublishSubject<Unit> = PublishSubject.create()
    val visibleViewsChanged: Observable<Unit> get() = visibleViewsChangedPublisher

    /**
     * Created once from the constructor context and shared by every inflation below.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = listItems?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Returns -1 when there is no list or the position is out of range; no ordinal equals -1,
        // so onCreateViewHolder would throw for it.
        val listItems = listItems?.takeIf { position in it.indices } ?: return -1
        val viewType: ViewType = when (listItems[position].type) {
            ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER
            ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER
            ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER
            ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER
            ListItemType.ARTICLE -> {
                val article = listItems[position].item as NewsArticle
                // The same layouter call is repeated in bindNewsGridArticleItemViewHolder; both
                // must give the same answer for an article, or the bound holder's layout would not
                // match the branches chosen during binding.
                layouter.getViewTypeForArticle(article)
            }
            ListItemType.AD -> ViewType.AD
        }
        return viewType.ordinal
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Compares the exact runtime class rather than using is-checks, so a subclass of any of
        // these holders would reach the error branch and stay unbound.
        when (viewHolder.javaClass) {
            EmptyViewHolder::class.java -> {
                // Nothing to bind
            }
            NewsGridHeaderItemViewHolder::class.java -> {
                bindNewsGridHeaderItemViewHolder(
                    viewHolder as NewsGridHeaderItemViewHolder,
                    position
                )
            }
            BannerAdViewHolder::class.java -> {
                bindBannerAdViewHolder(
                    viewHolder as BannerAdViewHolder,
                    position
                )
            }
            NewsGridArticleItemViewHolder::class.java -> {
                bindNewsGridArticleItemViewHolder(
                    viewHolder as NewsGridArticleItemViewHolder,
                    position
                )
            }
            else -> Log.error("Unsupported view holder type")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Linear lookup of the ordinal back to its enum constant.
        val viewTypeEnum = ViewType.values().firstOrNull { viewType == it.ordinal }
        if (viewTypeEnum == null) {
            // Reached for -1 from getItemViewType or any integer outside the ordinals.
            throw IllegalStateException("ViewType not supported")
        } else {
            return when (viewTypeEnum) {
                ViewType.FEED_TITLE_HEADER -> createFeedHeaderViewHolder(parent)
                ViewType.SECTION_HEADER -> createHeaderViewHolder(parent)
                ViewType.BIG_TEXT_ONLY -> createViewHolderFromLayout(R.layout.m_list_item_news_big_text_only, parent)
                ViewType.SMALL_LEFT_RIGHT_IMAGE -> createViewHolderFromLayout(R.layout.m_list_item_news_image_left_right, parent)
                ViewType.SMALL_TOP_IMAGE -> {
                    val viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top, parent)
                    // Left and right padding of the text container come from the layouter, while
                    // top and bottom padding keep the values from the layout.
                    val verticalPaddingForSmallItems = layouter.innerPaddingForSmallItems
                    viewHolder.textContainer?.setPadding(verticalPaddingForSmallItems, viewHolder.textContainer.paddingTop, verticalPaddingForSmallItems, viewHolder.textContainer.paddingBottom)
                    viewHolder
                }
                ViewType.SMALL_LIST -> createViewHolderFromLayout(R.layout.m_list_item_news_small_list, parent)
                ViewType.BIG_RIGHT_HALF_IMAGE -> createViewHolderFromLayout(R.layout.m_list_item_news_big_right_image, parent)
                ViewType.TOP_IMAGE, ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                    val viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_big_image_top, parent)
                    val horizontalPadding = layouter.horizontalPadding()
                    // viewType is the raw integer, so it is compared with the ordinal. Plain
                    // TOP_IMAGE gets the horizontal padding as side margins on the text container
                    // only, leaving the image full width; TOP_IMAGE_REDUCED_WIDTH pads the whole
                    // item, narrowing the image too.
                    if (viewType != ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal) {
                        // This layout's text container must sit in a PercentRelativeLayout: a
                        // non-null layoutParams of another type makes this cast throw.
                        val params = viewHolder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams?
                        params?.setMargins(horizontalPadding, params.topMargin, horizontalPadding, params.bottomMargin)
                        // Reassigning the params, rather than only mutating them, makes the view
                        // request a new layout with the changed margins.
                        params?.let { viewHolder.textContainer?.layoutParams = it }
                    } else {
                        viewHolder.itemView.setPadding(horizontalPadding, viewHolder.itemView.paddingTop, horizontalPadding, viewHolder.itemView.paddingBottom)
                    }
                    return viewHolder
                }
                ViewType.TOP_IMAGE_OVERLAY -> {
                    val viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top_overlay, parent)
                    // Overlay cells get only bottom padding, equal to the horizontal padding, and
                    // no side or top padding.
                    viewHolder.itemView.setPadding(0, 0, 0, layouter.horizontalPadding())
                    viewHolder
                }
                ViewType.RIGHT_IMAGE_OVERLAY -> createViewHolderFromLayout(R.layout.m_list_item_news_image_right_overlay, parent)
                ViewType.SMALL_ITEMS_LIST_HEADER -> {
                    val viewHolder = createSmallItemsListHeaderViewHolder(parent)
                    val horizontalPadding = layouter.horizontalPadding()
                    viewHolder.itemView.setPadding(horizontalPadding, 0, horizontalPadding, 0)
                    viewHolder
                }
                // A bare View with no layout params or content; binding leaves it untouched.
                ViewType.VISUAL_GROUP_ROW_BREAKER -> {
                    EmptyViewHolder(
                        View(context)
                    )
                }
                ViewType.FULL_WIDTH_TEXT -> {
                    val viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_full_width_text, parent)
                    val horizontalPadding = layouter.horizontalPadding()
                    viewHolder.textContainer?.setPadding(horizontalPadding, viewHolder.textContainer.paddingTop, horizontalPadding, viewHolder.textContainer.paddingBottom)
                    viewHolder
                }
                // The ad container is built in code at full width and wrapped height; the actual
                // ad view is added to it in bindBannerAdViewHolder.
                ViewType.AD -> BannerAdViewHolder(
                    FrameLayout(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                )
            }
        }
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        // Every recycle signals observers before the holder is cleaned up.
        visibleViewsChangedPublisher.onNext(Unit)
        if (viewHolder.javaClass == NewsGridArticleItemViewHolder::class.java) {
            val imageLoader = (viewHolder as NewsGridArticleItemViewHolder).imageLoader
            // Binding also invalidates the loader before each load, so a reused cell always starts
            // from the loader's invalidated state.
            imageLoader?.invalidate()
        } else if (viewHolder.javaClass == BannerAdViewHolder::class.java) {
            (viewHolder as BannerAdViewHolder).adContainerView.removeAllViews()
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Attaching signals too, so observers hear about views both entering and leaving.
        visibleViewsChangedPublisher.onNext(Unit)
    }

    /**
     * Only COMPACT gets the compact style; REGULAR and SUPERWIDE both use the regular style.
     */
    private fun configureFeedHeaderViewStyle(view: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        val title = view.findViewById<TextView>(R.id.m_news_list_feed_header_title)
        title.applyTextViewStyle(style.feedTitleStyle)
    }

    fun setContentWithResponse(newsFeed: NewsFeed?) {
        // Rebuilds when nothing is stored yet or the new feed differs by equals. While the stored
        // feed is null, even a repeated null call runs again, preloading an empty ad list and
        // passing null items and title to the layouter.
        if (this.newsFeed == null || this.newsFeed != newsFeed) {
            this.newsFeed = newsFeed

            // When the feed or its bannerAds is null the provider receives an empty list; with no
            // provider nothing is preloaded.
            frontSectionBannerAdViewProvider?.preloadAds(newsFeed?.bannerAds?.toList().orEmpty())

            // Items are copied to a list, or null when the feed has none, and passed with the
            // feed's title to the layouter.
            this.listItems = layouter.createListItems(newsFeed?.items?.toList(), this.newsFeed?.title)
            // A full refresh: every visible holder is rebound, with no item-level change tracking.
            notifyDataSetChanged()
        }
    }

    /**
     * Both bounds are inclusive: 500 gives COMPACT, 500.5 and 900 give REGULAR, 901 gives
     * SUPERWIDE. A width of 0, as when the parent has not been measured yet, gives COMPACT.
     */
    private fun viewFormat(width: Float): ViewFormat {
        return when {
            width <= 500 -> {
                ViewFormat.COMPACT
            }
            width <= 900 -> {
                ViewFormat.REGULAR
            }
            else -> {
                ViewFormat.SUPERWIDE
            }
        }
    }

    /**
     * The style is fixed here from the parent's measured width in dp; binding only sets the text,
     * so a holder keeps the style chosen when it was created even if the list later changes width.
     */
    private fun createSmallItemsListHeaderViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0f)
        val inflatedView = layoutInflater.inflate(R.layout.m_list_item_news_small_list_header, group, false)
        configureSmallItemsListHeaderViewStyle(inflatedView, width)
        return NewsGridHeaderItemViewHolder(inflatedView, inflatedView.findViewById(R.id.m_list_group_title))
    }

    /**
     * Same two-way choice as the feed header: only COMPACT differs, wider formats share the
     * regular style.
     */
    private fun configureSmallItemsListHeaderViewStyle(view: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        val title = view.findViewById<TextView>(R.id.m_list_group_title)
        title.applyTextViewStyle(style.listGroupTitleStyle)
    }

    /**
     * Like the other header factories, it sizes style by the parent's measured width at creation
     * time and wraps the title view in a header holder.
     */
    private fun createFeedHeaderViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0f)
        val inflatedView = layoutInflater.inflate(R.layout.m_list_item_news_feed_title_header, group, false)
        configureFeedHeaderViewStyle(inflatedView, width)
        return NewsGridHeaderItemViewHolder(inflatedView, inflatedView.findViewById(R.id.m_news_list_feed_header_title))
    }

    /**
     * Section headers also take a background colour from the chosen style, set in
     * configureHeaderViewStyle.
     */
    private fun createHeaderViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0f)
        val inflatedView = layoutInflater.inflate(R.layout.m_list_item_news_header, group, false)
        configureHeaderViewStyle(inflatedView, width)
        return NewsGridHeaderItemViewHolder(inflatedView, inflatedView.findViewById(R.id.m_news_list_header_title))
    }

    /**
     * Only the compact and regular styles are used here, so SUPERWIDE section headers match
     * REGULAR ones.
     */
    private fun configureHeaderViewStyle(view: View, width: Float) {
        val style = if (viewFormat(width) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        // The section header's whole view takes the divider background colour.
        view.setBackgroundColor(style.sectionDividerBackgroundColor)

        val title = view.findViewById<TextView>(R.id.m_news_list_header_title)
        title.applyTextViewStyle(style.sectionDividerTitleStyle)
    }

    /**
     * Every article layout goes through here. Views absent from a layout become null for the
     * nullable fields, but kickerView, titleView and dateView are non-null, so each article layout
     * must contain the kicker, title and date ids or construction fails.
     */
    private fun createViewHolderFromLayout(@LayoutRes layoutId: Int, group: ViewGroup?): NewsGridArticleItemViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0f)
        val inflatedView = layoutInflater.inflate(layoutId, group, false)
        val imageView = inflatedView.findViewById<ImageView>(R.id.m_news_image)

        return NewsGridArticleItemViewHolder(
            itemView = inflatedView,
            imageView = imageView,
            kickerView = inflatedView.findViewById(R.id.m_news_kicker),
            kickerContainer = inflatedView.findViewById(R.id.m_news_kicker_container),
            titleView = inflatedView.findViewById(R.id.m_news_title),
            dateView = inflatedView.findViewById(R.id.m_news_date),
            dateViewWideNoAccess = inflatedView.findViewById(R.id.m_news_date_wide_no_access),
            summaryView = inflatedView.findViewById(R.id.m_news_summary),
            textContainer = inflatedView.findViewById(R.id.m_news_text_container),
            visualBackground = inflatedView.findViewById(R.id.m_news_visual_background),
            statusLabelBackground = inflatedView.findViewById(R.id.m_news_status_label_container),
            statusLabelView = inflatedView.findViewById(R.id.m_news_status_label),
            statusLabelOnlyTextView = inflatedView.findViewById(R.id.m_news_text_status_label),
            bylineTextView = inflatedView.findViewById(R.id.m_news_byline),
            noAccessIndicatorImageView = inflatedView.findViewById(R.id.m_news_no_access_indicator),
            noAccessIndicatorWideImageView = inflatedView.findViewById(R.id.m_news_no_access_indicator_wide),
            imageLoader = imageView?.let { newsFeedFrontImageLoaderFactory.loader(it) },
            topSpacing = inflatedView.findViewById(R.id.m_news_top_spacing),
            statusLabelStyle = when (viewFormat(width)) {
                // The status label style is always taken from the small-group-item styles for the
                // creation-time width, whatever the article; binding uses it only for the status
                // label span inside titles.
                ViewFormat.COMPACT -> cellStyleFactory.smallGroupItemCompactCellStyle.statusLabelStyle
                ViewFormat.REGULAR -> cellStyleFactory.smallGroupItemRegularCellStyle.statusLabelStyle
                ViewFormat.SUPERWIDE -> cellStyleFactory.smallGroupItemSuperwideCellStyle.statusLabelStyle
            }
        )
    }

    /**
     * A null parent, as before the holder is attached, gives width 0 and therefore the COMPACT
     * styles.
     */
    private fun cellStyle(parent: View?, article: NewsArticle, hasListImage: Boolean): NewsListCellStyle {
        val width = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0f)
        return cellStyle(width, article, hasListImage)
    }

    /**
     * Rules are tried top to bottom and the first match wins. For example, a REGULAR SMALL article
     * with a LEFT image gets smallLeftRightItemRegularStyle; a COMPACT SMALL article with no image
     * and no side position gets smallCompactNoImageCellStyle; the same article at REGULAR width
     * falls through to smallRegularCellStyle.
     */
    private fun cellStyle(width: Float, article: NewsArticle, hasListImage: Boolean): NewsListCellStyle {
        val viewFormat = viewFormat(width)
        val cellLayoutStyle = article.listLayoutStyleType
        val imagePosition = article.getImagePosition()

        // The side-image flag depends only on the image position, not on whether an image is
        // actually present.
        val isSmallListWithSideImage = cellLayoutStyle == NewsListCellLayoutStyle.SMALL &&
            (imagePosition == NewsArticle.ImagePosition.LEFT || imagePosition == NewsArticle.ImagePosition.RIGHT)

        // Local helper matching both the width bucket and the article's layout style.
        fun isViewFormatAndCellLayoutStyle(format: ViewFormat, layoutStyle: NewsListCellLayoutStyle?) =
            viewFormat == format && cellLayoutStyle == layoutStyle

        return when {
            // BIG articles are the only ones whose style also depends on hasListImage at every
            // width.
            isViewFormatAndCellLayoutStyle(ViewFormat.COMPACT, NewsListCellLayoutStyle.BIG) && hasListImage -> cellStyleFactory.bigCompactImageCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.COMPACT, NewsListCellLayoutStyle.BIG) && !hasListImage -> cellStyleFactory.bigCompactNoImageCellStyle
                isViewFormatAndCellLayoutStyle(ViewFormat.REGULAR, NewsListCellLayoutStyle.BIG) && hasListImage -> cellStyleFactory.bigRegularImageCellStyle
                isViewFormatAndCellLayoutStyle(ViewFormat.REGULAR, NewsListCellLayoutStyle.BIG) && !hasListImage -> cellStyleFactory.bigRegularNoImageCellStyle
                isViewFormatAndCellLayoutStyle(ViewFormat.SUPERWIDE, NewsListCellLayoutStyle.BIG) && hasListImage -> cellStyleFactory.bigSuperwideImageCellStyle
                isViewFormatAndCellLayoutStyle(ViewFormat.SUPERWIDE, NewsListCellLayoutStyle.BIG) && !hasListImage -> cellStyleFactory.bigSuperwideNoImageCellStyle
                // FEATURED styles depend only on width, whatever the image state.
                isViewFormatAndCellLayoutStyle(ViewFormat.COMPACT, NewsListCellLayoutStyle.FEATURED) -> cellStyleFactory.featuredCompactCellStyle
                isViewFormatAndCellLayoutStyle(ViewFormat.REGULAR, NewsListCellLayoutStyle.FEATURED) -> cellStyleFactory.featuredRegularCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.SUPERWIDE, NewsListCellLayoutStyle.FEATURED) -> cellStyleFactory.featuredSuperwideCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.COMPACT, NewsListCellLayoutStyle.SMALL_GROUP_ITEM) -> cellStyleFactory.smallGroupItemCompactCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.REGULAR, NewsListCellLayoutStyle.SMALL_GROUP_ITEM) -> cellStyleFactory.smallGroupItemRegularCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.SUPERWIDE, NewsListCellLayoutStyle.SMALL_GROUP_ITEM) -> cellStyleFactory.smallGroupItemSuperwideCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.COMPACT, NewsListCellLayoutStyle.FULL_WIDTH_TEXT) -> cellStyleFactory.fullWidthTextItemCompactCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.REGULAR, NewsListCellLayoutStyle.FULL_WIDTH_TEXT) -> cellStyleFactory.fullWidthTextItemRegularCellStyle
            isViewFormatAndCellLayoutStyle(ViewFormat.SUPERWIDE, NewsListCellLayoutStyle.FULL_WIDTH_TEXT) -> cellStyleFactory.fullWidthTextItemSuperwideCellStyle
            // Checked before the no-image rule, so a SMALL article positioned LEFT or RIGHT keeps
            // the left/right style even without an image.
            viewFormat == ViewFormat.COMPACT && isSmallListWithSideImage -> cellStyleFactory.smallLeftRightItemCompactStyle
            viewFormat == ViewFormat.REGULAR && isSmallListWithSideImage -> cellStyleFactory.smallLeftRightItemRegularStyle
            viewFormat == ViewFormat.SUPERWIDE && isSmallListWithSideImage -> cellStyleFactory.smallLeftRightItemSuperwideStyle
            // The dedicated no-image small style exists only for COMPACT; REGULAR and SUPERWIDE
            // small articles without images use the ordinary small styles.
            isViewFormatAndCellLayoutStyle(ViewFormat.COMPACT, NewsListCellLayoutStyle.SMALL) && !hasListImage -> cellStyleFactory.smallCompactNoImageCellStyle
            // Any remaining layout style, including SMALL and a null style, falls back to the
            // small style for its width.
            viewFormat == ViewFormat.COMPACT -> cellStyleFactory.smallCompactCellStyle
            viewFormat == ViewFormat.REGULAR -> cellStyleFactory.smallRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE -> cellStyleFactory.smallSuperwideCellStyle
            else -> cellStyleFactory.smallCompactCellStyle
        }
    }

    private fun bindNewsGridArticleItemViewHolder(holder: NewsGridArticleItemViewHolder, position: Int) {
        // Positions outside the list leave the holder as it was; inside it, the entry is assumed
        // to be an ARTICLE, since this holder class is only created for article view types.
        if (listItems != null && position < listItems!!.size) {
            val article = listItems!![position].item as NewsArticle
            val viewType = layouter.getViewTypeForArticle(article)

            // When kicker, title, summary and date are all missing, the whole text container is
            // hidden and the cell shows only its image.
            if (onlyImageHeadline(article)) {
                holder.textContainer?.visibility = View.GONE
            } else {
                holder.textContainer?.visibility = View.VISIBLE
            }
            // The listener is replaced on every bind so a reused cell reports the article it
            // currently shows.
            holder.itemView.setOnClickListener {
                onClickListener(article)
            }

            // A placeholder only counts when the layouter allows one for this article and the
            // loader reports it available; without a loader this is false.
            val hasLoadedPlaceholder = layouter.articleIsSuitableForPlaceholderImage(article) && holder.imageLoader?.placeholderIsAvailable() == true
            // An image is shown for either a real list image URL or a usable placeholder.
            val hasListImage = article.listImageUrl != null || hasLoadedPlaceholder

            // parent is null before attachment, which makes the style lookup fall back to COMPACT.
            val parentView = holder.itemView.parent as? View
            val cellStyle = cellStyle(parentView, article, hasListImage)
            val statusLabelColor = article.statusLabelColor()

            // Width and height 0 let the percent layout size the image from the aspect ratio
            // alone. An 800 by 600 image gives 800 / 600 ≈ 1.33; when either dimension is missing
            // or zero the ratio is 1.48.
            if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE && hasListImage) {
                val percentLayoutParams = holder.imageView?.layoutParams as? PercentRelativeLayout.LayoutParams
                when {
                    article.imageWidth > 0 && article.imageHeight > 0 -> {
                        percentLayoutParams?.apply {
                            height = 0
                            width = 0
                            percentLayoutInfo.aspectRatio = article.imageWidth.toFloat() / article.imageHeight
                        }
                    }
                    else -> {
                        percentLayoutParams?.apply {
                            height = 0
                            width = 0
                            percentLayoutInfo.aspectRatio = 1.48f
                        }
                    }
                }
            }

            // The text-only status label shows for a BIG article with a label but no list image
            // URL, even if a placeholder is displayed, or for a SMALL article with a label and no
            // image at all. For example, a SMALL article labelled with no URL and no placeholder
            // shows it here.
            if (article.listLayoutStyleType == NewsListCellLayoutStyle.BIG &&
                !article.statusLabel.isNullOrEmpty() && article.listImageUrl.isNullOrEmpty()) {
                holder.statusLabelOnlyTextView?.visibility = View.VISIBLE
                holder.statusLabelOnlyTextView?.text = article.statusLabel
            } else if (article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !hasListImage && !article.statusLabel.isNullOrEmpty()) {
                holder.statusLabelOnlyTextView?.visibility = View.VISIBLE
                holder.statusLabelOnlyTextView?.text = article.statusLabel
            } else {
                holder.statusLabelOnlyTextView?.visibility = View.GONE
            }
            // The overlay label needs a label and an image, and excludes the BIG-without-URL case
            // handled above. So a BIG article shown with only a placeholder gets the text label
            // and not the overlay.
            if (!article.statusLabel.isNullOrEmpty() && hasListImage && !(article.listLayoutStyleType == NewsListCellLayoutStyle.BIG &&
                    article.listImageUrl.isNullOrEmpty())) {
                holder.statusLabelBackground?.visibility = View.VISIBLE
                // Alpha 230 of 255 keeps the label background about 90 percent opaque.
                val alpha = 230
                holder.statusLabelBackground?.setBackgroundColor(ColorUtils.setAlphaComponent(statusLabelColor, alpha))
                holder.statusLabelView?.text = article.statusLabel

            } else {
                holder.statusLabelBackground?.visibility = View.GONE
            }

            holder.imageView?.apply {
                val loader = holder.imageLoader
                // The loader is invalidated before every load; a real image URL is preferred over
                // the placeholder.
                loader?.invalidate()

                if (hasListImage) {
                    visibility = View.VISIBLE
                    scaleType = ImageView.ScaleType.CENTER_CROP

                    if (article.listImageUrl != null) {
                        loader?.loadArticleFrontImage(article)
                    } else {
                        loader?.loadPlaceholder()
                    }
                } else {
                    visibility = View.GONE
                }
            }

            // The kicker is hidden when empty, or in the same BIG-with-label-and-no-URL case that
            // shows the text-only status label, so those two never appear together.
            if (!article.kicker.isNullOrEmpty() && !(article.listLayoutStyleType == NewsListCellLayoutStyle.BIG &&
                    !article.statusLabel.isNullOrEmpty() && article.listImageUrl.isNullOrEmpty())) {
                holder.kickerView.visibility = View.VISIBLE
                holder.kickerView.text = article.kicker
                holder.kickerContainer?.visibility = View.VISIBLE
            } else {
                holder.kickerView.visibility = View.GONE
                holder.kickerContainer?.visibility = View.GONE
            }

            if (!article.title.isNullOrEmpty()) {
                // FULL_WIDTH_TEXT titles are always white; all others use the title style colour.
                val titleColor = if (viewType == ViewType.FULL_WIDTH_TEXT) Color.WHITE else cellStyle.titleStyle.color
                // For these three view types the title becomes one spannable string: an optional
                // status label styled with its own typeface, size and colour, a space, then the
                // coloured title, e.g. a label "LIVE" and a title give "LIVE Title".
                if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE || viewType == ViewType.SMALL_LIST || viewType == ViewType.FULL_WIDTH_TEXT) {
                    val spanStringBuilder = SpannableStringBuilder()
                    if (!article.statusLabel.isNullOrEmpty()) {
                        // This shadows the outer statusLabelColor; the title style colour is
                        // passed to the article's nonTransparentStatusLabelColor.
                        val statusLabelColor = article.nonTransparentStatusLabelColor(cellStyle.titleStyle.color)
                        val statusLabelSpan = SpannableString(article.statusLabel)

                        statusLabelSpan.setSpan(CustomTypefaceSpan(holder.statusLabelStyle.typeface), 0, statusLabelSpan.length, 0)
                        // AbsoluteSizeSpan(int) takes pixels, so the style's sp size is converted
                        // through the dp-to-pixel helper.
                        statusLabelSpan.setSpan(AbsoluteSizeSpan(Helpers.convertDpToPixels(context, holder.statusLabelStyle.textSizeSP).toInt()),
                            0, statusLabelSpan.length, 0)
                        statusLabelSpan.setSpan(ForegroundColorSpan(statusLabelColor), 0, statusLabelSpan.length, 0)
                        spanStringBuilder.append(statusLabelSpan)
                        spanStringBuilder.append(" ")
                    }

                    val titleSpan = SpannableString(article.title)
                    titleSpan.setSpan(ForegroundColorSpan(titleColor), 0, titleSpan.length, 0)
                    spanStringBuilder.append(titleSpan)

                    holder.titleView.visibility = View.VISIBLE
                    holder.titleView.setText(spanStringBuilder, TextView.BufferType.SPANNABLE)
                } else {
                    holder.titleView.text = article.title
                }
                holder.titleView.visibility = View.VISIBLE
            } else {
                holder.titleView.visibility = View.GONE
            }
            // Both date views receive the text here; adjustDatePositionForWideNoAccessIndicator
            // later decides which one stays visible.
            val hasDate = article.date != null
            if (hasDate) {
                holder.dateView.visibility = View.VISIBLE
                holder.dateViewWideNoAccess?.visibility = View.VISIBLE
                val articleDate = articleDateFormatter.formatDate(article)
                holder.dateView.text = articleDate
                holder.dateViewWideNoAccess?.text = articleDate
            } else {
                holder.dateView.visibility = View.GONE
                holder.dateViewWideNoAccess?.visibility = View.GONE
            }

            // Styling runs after the text is set; in span-built titles the ForegroundColorSpan
            // colours override the TextView colour this sets.
            configureArticleViewStyle(holder, article, cellStyle, viewType.ordinal)
            val cellLayoutStyle = article.listLayoutStyleType
            // Top spacing depends on the chosen style, the article's layout style and whether the
            // position is in the first row.
            setTopMargin(holder, cellStyle, cellLayoutStyle, viewType, position)

            // Passed on as the isFeatured argument when repositioning the date.
            val hasImageOverlay = viewType == ViewType.RIGHT_IMAGE_OVERLAY || viewType == ViewType.TOP_IMAGE_OVERLAY
            val isNoAccess = article.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.NO_ACCESS
            val noAccessItemAsset = cellStyle.noAccessItemAsset
            val assetPack = AssetPackHolder.assetPack
            // The indicator is shown only for NO_ACCESS articles whose style names an asset and
            // when an asset pack is loaded; otherwise both indicators are hidden.
            if (isNoAccess && noAccessItemAsset != null && assetPack != null) {
                assetPack.getDrawable(noAccessItemAsset) { drawable ->
                    if (drawable != null) {
                        // Indicators noticeably wider than tall get their own image view
                        val wide = drawable.getIntrinsicWidth().toFloat() / drawable.getIntrinsicHeight() > 1.2f
                        // Wide indicators use their own image view and layout params.
                        val layoutParams = if (wide) holder.noAccessIndicatorWideImageView?.layoutParams else holder.noAccessIndicatorImageView?.layoutParams
                        // Sizes follow the kicker text size. With a 14 sp kicker and a 60 by 20
                        // drawable (ratio 3, so wide) the height is 11.9 dp in pixels and the
                        // width three times that; a square drawable is 1.15 times 14 dp in both
                        // directions.
                        val dimension = if (wide) {
                            (Helpers.convertDpToPixels(context, cellStyle.kickerStyle.textSizeSP * 0.85f) * 1).toInt()
                        } else {
                            (Helpers.convertDpToPixels(context, cellStyle.kickerStyle.textSizeSP) * 1.15f).toInt()
                        }
                        // The params are mutated in place and not reassigned to the view.
                        layoutParams?.height = dimension
                        layoutParams?.width = if (wide) {
                            (dimension * (drawable.getIntrinsicWidth().toFloat() / drawable.getIntrinsicHeight())).toInt()
                        } else {
                            dimension
                        }

                        if (wide) {
                            holder.noAccessIndicatorWideImageView?.setImageDrawable(drawable)
                            holder.noAccessIndicatorWideImageView?.visibility = View.VISIBLE
                            holder.noAccessIndicatorImageView?.visibility = View.GONE
                        } else {
                            holder.noAccessIndicatorImageView?.setImageDrawable(drawable)
                            holder.noAccessIndicatorImageView?.visibility = View.VISIBLE
                            holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                        }
                        // Date placement runs only once the indicator width is known, and after
                        // the branch in every path.
                        adjustDatePositionForWideNoAccessIndicator(hasDate, holder, hasImageOverlay, wide)
                    } else {
                        holder.noAccessIndicatorImageView?.visibility = View.GONE
                        holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                        adjustDatePositionForWideNoAccessIndicator(hasDate, holder, hasImageOverlay, false)
                    }
                }
            } else {
                // No indicator applies, so both are hidden and the regular date view is used.
                holder.noAccessIndicatorImageView?.visibility = View.GONE
                holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                adjustDatePositionForWideNoAccessIndicator(hasDate, holder, hasImageOverlay, false)
            }

            holder.summaryView?.let {
                // Overlay cells never show the summary, even when the article has one.
                if(!article.headlineSummary.isNullOrEmpty() && viewType != ViewType.TOP_IMAGE_OVERLAY && viewType != ViewType.RIGHT_IMAGE_OVERLAY) {
                    it.visibility = View.VISIBLE
                    it.text = article.headlineSummary
                } else {
                    it.visibility = View.GONE
                }
            }

            holder.bylineTextView?.let { byline ->
                if (article.byline != null) {
                    byline.visibility = View.VISIBLE
                    byline.text = article.byline
                } else {
                    byline.visibility = View.GONE
                }
            }

            // Orientation and background run last, after all content and styles are in place.
            adjustLayoutOrientation(article, holder, viewType)
            adjustBackgroundColor(article, cellStyle, holder, viewType)
        }
    }

    /**
     * FULL_WIDTH_TEXT cells with a background colour string use the article's colour; every other
     * cell uses the style's visual background colour.
     */
    private fun adjustBackgroundColor(
        backgroundColorStringArticle: NewsArticle,
        cellStyle: NewsListCellStyle,
        viewHolder: NewsGridArticleItemViewHolder,
        viewType: ViewType
    ) {
        if (viewType == ViewType.FULL_WIDTH_TEXT && backgroundColorStringArticle.backgroundColorString != null) {
            viewHolder.visualBackground?.setBackgroundColor(backgroundColorStringArticle.backgroundColor())
        } else {
            viewHolder.visualBackground?.setBackgroundColor(cellStyle.visualBackgroundColor)
        }
    }

    private fun adjustLayoutOrientation(article: NewsArticle, holder: NewsGridArticleItemViewHolder, viewType: ViewType) {
        // Only SMALL_LEFT_RIGHT_IMAGE cells are changed. Each branch both adds one alignment rule
        // and removes the opposite one, because a reused holder may carry the rules from an
        // article on the other side; any other position leaves the rules as the holder last had
        // them.
        if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            when (article.getImagePosition()) {
                NewsArticle.ImagePosition.LEFT -> {
                    // These non-null casts require both the text container and the image view to
                    // sit in a PercentRelativeLayout in this layout.
                    val textParams = (holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams)
                    val imageParams = (holder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams)
                    // Image on the left: spacing goes on the text's left edge, text aligns to the
                    // parent's right and the image to its left.
                    holder.textContainer?.setPadding(context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(), holder.textContainer.paddingTop, 0, holder.textContainer.paddingBottom)
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    textParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    imageParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                NewsArticle.ImagePosition.RIGHT -> {
                    val textParams = (holder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams)
                    val imageParams = (holder.imageView?.layoutParams as PercentRelativeLayout.LayoutParams)
                    // Image on the right: the mirror case, with spacing on the text's right edge.
                    holder.textContainer?.setPadding(0, holder.textContainer.paddingTop, context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing).toInt(), holder.textContainer.paddingBottom)
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    textParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    imageParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                else -> {}
            }
        }
    }

    /**
     * First-row cells whose style asks for it get the style's own first-row padding in dp.
     * Otherwise SMALL first-row cells get the vertical spacing dimension, other SMALL and
     * SMALL_GROUP_ITEM cells get 0, and the rest get the default cell top spacing.
     */
    private fun setTopMargin(holder: NewsGridArticleItemViewHolder, cellStyle: NewsListCellStyle, cellLayoutStyle: NewsListCellLayoutStyle, viewType: ViewType, position: Int) {
        if (isFirstRow(position, viewType) && cellStyle.needsToUseCustomTopPaddingOnFirstRow) {
            val params = holder.topSpacing?.layoutParams
            params?.height = Helpers.convertDpToPixels(context, cellStyle.firstRowPaddingTop).toInt()
            // Reassigning the params makes the spacer request a layout with the new height.
            holder.topSpacing?.layoutParams = params
        } else {
            val params = holder.topSpacing?.layoutParams

            if (cellLayoutStyle == NewsListCellLayoutStyle.SMALL && isFirstRow(position, viewType)) {
                params?.height = context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
            } else if (cellLayoutStyle == NewsListCellLayoutStyle.SMALL || cellLayoutStyle == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                params?.height = 0
            } else {
                params?.height = context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
            }
            holder.topSpacing?.layoutParams = params
        }
    }

    /**
     * Full-width cells are in the first row only at position 1. Grid cells are when (position - 1)
     * / spanCount is below 1: with 3 spans, positions 1, 2 and 3 qualify while 4 gives 1.0 and
     * does not; position 0 also qualifies.
     */
    private fun isFirstRow(position: Int, viewType: ViewType): Boolean {
        return if (isFullWidthCellViewType(viewType)) {
            position == 1
        } else {
            (position - 1) / layouter.getSpanCount().toFloat() < 1
        }
    }

    /**
     * Used for the feed title, section and small-list headers; binding only sets sectionTitle's
     * text.
     */
    class NewsGridHeaderItemViewHolder internal constructor(itemView: View, val sectionTitle: TextView) : RecyclerView.ViewHolder(itemView)

    /**
     * Nullable fields are views that only some article layouts contain; statusLabelStyle is fixed
     * when the holder is created.
     */
    class NewsGridArticleItemViewHolder internal constructor(
        itemView: View,
        val imageView: ImageView?,
        val kickerView: TextView,
        val kickerContainer: View?,
        val titleView: TextView,
        val dateView: TextView,
        val dateViewWideNoAccess: TextView?,
        val summaryView: TextView?,
        val textContainer: View?,
        val visualBackground: View?,
        val statusLabelBackground: View?,
        val statusLabelView: TextView?,
        val statusLabelOnlyTextView: TextView?,
        val bylineTextView: TextView?,
        val noAccessIndicatorImageView: ImageView?,
        val noAccessIndicatorWideImageView: ImageView?,
        val imageLoader: NewsFeedFrontImageLoader?,
        val topSpacing: FrameLayout?,
        val statusLabelStyle: TextViewStyle
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Used only for row breakers; nothing is bound into it.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Its itemView is the ad container itself, filled at bind time and emptied on recycle.
     */
    class BannerAdViewHolder(
        val adContainerView: FrameLayout,
    ) : RecyclerView.ViewHolder(adContainerView)

    /**
     * The 24-hour preference is read once when the adapter is constructed and is not re-read
     * later.
     */
    private val articleDateFormatter = NewsArticleDateFormatter(DateFormatter(DateFormat.is24HourFormat(context)))

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private fun bindNewsGridHeaderItemViewHolder(holder: NewsGridHeaderItemViewHolder, position: Int) {
        // The non-null cast throws if there is no list or the entry's item is not a String, so
        // header entries must carry their title text.
        holder.sectionTitle.text = listItems?.get(position)?.item as String
    }

    /**
     * Nothing is added when the entry is not a NewsBannerAd, there is no provider, or the provider
     * returns no view.
     */
    private fun bindBannerAdViewHolder(holder: BannerAdViewHolder, position: Int) {
        if (listItems != null) {
            val bannerAd = (listItems?.get(position)?.item as? NewsBannerAd)
            bannerAd?.let { frontSectionBannerAdViewProvider?.bannerViewForBanner(it) }?.let { holder.adContainerView.addView(it) }
        }

        var additionalTopPadding = 0
        // Only an ad at position 1 gets the default cell top spacing; any other position resets
        // top padding to 0, so a reused holder drops padding from an earlier bind.
        if (position == 1) {
            additionalTopPadding = context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
        }
        holder.adContainerView.setPadding(
            holder.adContainerView.paddingLeft,
            additionalTopPadding,
            holder.adContainerView.paddingRight,
            holder.adContainerView.paddingBottom
        )
    }

    /**
     * An explicit colour overrides the style colour. Leading is applied only in FONT mode and
     * keeps the view's current multiplier; in other modes the line spacing is left as it was.
     */
    private fun TextView.applyTextViewStyle(style: TextViewStyle, @ColorInt color: Int? = null) {
        setTypeface(style.typeface)
        // The textSize property is interpreted as sp.
        textSize = style.textSizeSP
        if (style.lineHeightMode == LineHeightMode.FONT) {
            setLineSpacing(style.leading, lineSpacingMultiplier)
        }

        color?.let { setTextColor(it) } ?: setTextColor(style.color)
        isAllCaps = style.uppercase
    }

    /**
     * SMALL_LIST cells use the list-item title and date styles instead of the regular ones, and
     * take no status label, byline or summary styling here.
     */
    private fun configureSmallListViewStyle(holder: NewsGridArticleItemViewHolder, style: NewsListCellStyle, article: NewsArticle) {
        holder.itemView.findViewById<View>(R.id.m_news_visual_background).setBackgroundColor(style.visualBackgroundColor)
        holder.itemView.findViewById<TextView>(R.id.m_news_title).applyTextViewStyle(style.listItemTitleStyle)
        holder.itemView.findViewById<TextView>(R.id.m_news_date).applyTextViewStyle(style.listItemDateStyle)
        // An article kicker colour of 0 (transparent) is ignored and the kicker style's own colour
        // is used.
        holder.itemView.findViewById<TextView>(R.id.m_news_kicker).applyTextViewStyle(style.kickerStyle, article.kickerColor().takeIf { it != 0 })
    }

    private fun configureArticleViewStyle(holder: NewsGridArticleItemViewHolder, article: NewsArticle, style: NewsListCellStyle, viewType: Int) {
        // SMALL_LIST cells are styled separately and skip the rest of this method.
        if (viewType == ViewType.SMALL_LIST.ordinal) {
            configureSmallListViewStyle(holder, style, article)
            return
        }

        // kickerColor already falls back to the style colour, so this filter only drops a zero
        // coming from the style itself.
        holder.itemView.findViewById<TextView>(R.id.m_news_kicker).applyTextViewStyle(style.kickerStyle, kickerColor(article, style).takeIf { it != 0 })
        holder.itemView.findViewById<TextView?>(R.id.m_news_text_status_label)?.applyTextViewStyle(style.statusLabelStyle, article.nonTransparentStatusLabelColor(style.statusLabelStyle.color))
        // When the layout has a kicker container, the kicker colour becomes its background and the
        // kicker text turns white.
        holder.itemView.findViewById<View?>(R.id.m_news_kicker_container)?.apply {
            setBackgroundColor(kickerColor(article, style))
            holder.itemView.findViewById<TextView>(R.id.m_news_kicker).setTextColor(Color.WHITE)
        }
        holder.itemView.findViewById<TextView?>(R.id.m_news_status_label)?.applyTextViewStyle(style.statusLabelOverlayStyle)
        if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) {
            holder.itemView.findViewById<TextView>(R.id.m_news_title).applyTextViewStyle(style.titleStyle, Color.WHITE)
        } else {
            holder.itemView.findViewById<TextView>(R.id.m_news_title).applyTextViewStyle(style.titleStyle)
        }

        // Overlay titles are forced white after styling, whatever the title style says.
        if (viewType == ViewType.TOP_IMAGE_OVERLAY.ordinal || viewType == ViewType.RIGHT_IMAGE_OVERLAY.ordinal) {
            holder.itemView.findViewById<TextView>(R.id.m_news_title).setTextColor(Color.WHITE)
        }

        holder.itemView.findViewById<TextView?>(R.id.m_news_byline)?.applyTextViewStyle(style.bylineStyle)
        if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) {
            holder.itemView.findViewById<TextView>(R.id.m_news_date).applyTextViewStyle(style.dateStyle, Color.WHITE)
        } else {
            holder.itemView.findViewById<TextView>(R.id.m_news_date).applyTextViewStyle(style.dateStyle)
        }
        // The wide-indicator date view is always styled with the normal date style, even on
        // FULL_WIDTH_TEXT cells.
        holder.itemView.findViewById<TextView?>(R.id.m_news_date_wide_no_access)?.applyTextViewStyle(style.dateStyle)
        holder.itemView.findViewById<TextView?>(R.id.m_news_summary)?.applyTextViewStyle(style.summaryStyle)
    }

    /**
     * Returns the article's kicker colour unless it is transparent, in which case the style's
     * kicker colour is used.
     */
    private fun kickerColor(article: NewsArticle, cellStyle: NewsListCellStyle): Int {
        return if (article.kickerColor() != Color.TRANSPARENT) article.kickerColor() else cellStyle.kickerStyle.color
    }

    /**
     * Ids equal positions, so an article's id changes whenever entries before it are added or
     * removed.
     */
    override fun getItemId(position: Int) = position.toLong()

    private fun adjustDatePositionForWideNoAccessIndicator(
        showDate: Boolean,
        holder: NewsGridArticleItemViewHolder,
        isFeatured: Boolean,
        isWide: Boolean
    ) {
        // Without a date both date views were already hidden during binding and stay that way.
        if (!showDate) {
            return
        }
        // The wide date view replaces the normal one only on overlay cells that show a wide
        // indicator.
        if (isFeatured && isWide) {
            holder.dateView.visibility = View.GONE
            holder.dateViewWideNoAccess?.visibility = View.VISIBLE
        } else {
            holder.dateView.visibility = View.VISIBLE
            holder.dateViewWideNoAccess?.visibility = View.GONE
        }
    }

    /**
     * True only when kicker, title and summary are all null or empty and there is no date.
     */
    private fun onlyImageHeadline(article: NewsArticle): Boolean {
        if (!article.kicker.isNullOrEmpty()) {
            return false
        }
        if (!article.title.isNullOrEmpty()) {
            return false
        }
        if (!article.headlineSummary.isNullOrEmpty()) {
            return false
        }
        if (article.date != null) {
            return false
        }
        return true
    }
}
