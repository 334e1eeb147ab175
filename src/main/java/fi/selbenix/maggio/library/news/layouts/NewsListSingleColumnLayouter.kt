/*
 * Maps each news article to a one-column adapter view type and gives every cell its margins, inner
 * padding and divider rules. These depend on the display configuration and on the width, which is
 * read through the supplied function on every call. At width 600 or more, no cell gets side
 * margins. Below that, ordinary cells are inset by the horizontal margin dimension.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import fi.kymensanomat.android.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

class NewsListSingleColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration)
    : NewsListColumnLayouter
{
    // Recomputed on every read. For example, with the flag on, width 400 gives true and width 600
    // gives false.
    private val useFullWidthImagesForSmallItems: Boolean
        get() = newsListDisplayConfiguration.displayFullWidthImagesInSmallItemsSingleColumn && (availableWidth() < MAX_WIDTH_DP)

    override fun createListItems(list: List<NewsItem>?, title: String?): List<NewsListAdapter.NewsListItem> {
        // Uses the configured section-title setting and a transform that returns each item
        // unchanged.
        return createListItems(list, title, newsListDisplayConfiguration.showSectionTitles) { it }
    }

    override fun getSpanCount() = 1

    override fun getSpanSizeForViewType(viewType: Int) = 1

    override fun getCellMargins(cellView: View, viewType: NewsListAdapter.ViewType, previousViewType: Int, nextViewType: Int): Rect {
        // Narrows the flag to SMALL_TOP_IMAGE cells, so other small types keep their side margins.
        val useFullWidthImagesForSmallItems = this.useFullWidthImagesForSmallItems && (viewType == NewsListAdapter.ViewType.SMALL_TOP_IMAGE)
        // Any of the three cases drops side margins and keeps only the extra bottom spacing
        // between view groups. For example, width 700 does this for every type, while width 400
        // with the flag off insets a non-full-width cell on both sides with no vertical margin.
        return if (isFullWidthCellViewType(viewType) || (availableWidth() >= MAX_WIDTH_DP) || useFullWidthImagesForSmallItems) {
            Rect(0, 0, 0, additionalSpacingBetweenViewGroups(viewType.ordinal, previousViewType, nextViewType, context))
        } else {
            val horizontalPadding = horizontalPadding()
            Rect(horizontalPadding, 0, horizontalPadding, 0)
        }
    }

    // Counterpart of getCellMargins: when small cells lose their outer side margins, the same
    // padding is returned here, otherwise 0.
    override fun getInnerPaddingForSmallItems(): Int = if (useFullWidthImagesForSmallItems) horizontalPadding() else 0

    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType {
        return when (article.listLayoutStyleType) {
            // A null or empty image URL makes a big article text-only.
            NewsListCellLayoutStyle.BIG -> if (!article.listImageUrl.isNullOrEmpty()) NewsListAdapter.ViewType.TOP_IMAGE else NewsListAdapter.ViewType.BIG_TEXT_ONLY
            NewsListCellLayoutStyle.FEATURED -> NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY
            NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> NewsListAdapter.ViewType.SMALL_LIST
            NewsListCellLayoutStyle.SMALL -> {
                when (article.getImagePosition()) {
                    // Small articles without an image still get the top-image type, as does any
                    // unlisted style through else.
                    NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
                    NewsArticle.ImagePosition.LEFT,
                    NewsArticle.ImagePosition.RIGHT -> NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE
                }
            }
            NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> NewsListAdapter.ViewType.FULL_WIDTH_TEXT
            else -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
        }
    }

    override fun horizontalPadding() = context.resources.getDimension(R.dimen.m_list_news_horizontal_margin).toInt()

    // Only FULL_WIDTH_TEXT separators are inset; all others span the cell.
    override fun horizontalPaddingForSeparator(viewType: Int) = if (viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) { horizontalPadding() } else { 0 }

    // True only for two consecutive SMALL_LIST or two consecutive FULL_WIDTH_TEXT cells;
    // viewTypeAfterNext is ignored.
    override fun viewTypeNeedsBottomDivider(viewType: Int, nextViewType: Int, viewTypeAfterNext: Int): Boolean {
        return (
            ((viewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal) && (nextViewType == NewsListAdapter.ViewType.SMALL_LIST.ordinal)) ||
            ((viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal) && (nextViewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT.ordinal)))
    }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle) = false

    companion object {
        /**
         * getCellMargins drops margins already at exactly 600, whereas both padding helpers need
         * more than 600.
         */
        const val MAX_WIDTH_DP = 600

        fun paddingInPixels(context: Context, pixels: Int): Int {
            // Only the threshold test uses dp; the result stays in pixels, so 2000 px that convert
            // above 600 dp give 300.
            return if (Helpers.convertPixelsToDp(context, pixels.toFloat()) > MAX_WIDTH_DP) {
                (0.15f * pixels).toInt()
            } else {
                0
            }
        }

        /**
         * The same rule without conversion: 1000 gives 150, while 600 gives 0.
         */
        fun padding(width: Int): Int = if (width > MAX_WIDTH_DP) (0.15f * width).toInt() else 0
    }
}
