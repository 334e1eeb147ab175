/*
 * Turns a flat list of news items into the typed rows that the news list adapter shows, and
 * answers layout questions about those rows. createListItems drops articles with no layout style
 * and groups the rest into sections by section title. It lets the caller rearrange each section,
 * then emits header, breaker, article and ad rows. The remaining functions decide full-width
 * cells, single-column mode and extra spacing after small-list groups.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import fi.kymensanomat.android.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

/**
 * Only a row-breaker row gets spacing, and only when the row before it is a small list and the row
 * after it is not a small list or a header; SMALL_LIST, breaker, TOP_IMAGE gives the dimension,
 * while SMALL_LIST, breaker, SMALL_LIST gives 0.
 */
fun additionalSpacingBetweenViewGroups(viewType: Int, previousViewType: Int, nextViewType: Int, context: Context): Int {
    return if (viewType == NewsListAdapter.ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal &&
            viewTypesRequireAdditionalSpacing(previousViewType, nextViewType)) {
        context.resources.getDimensionPixelSize(R.dimen.m_list_small_items_group_bottom_spacing)
    } else {
        0
    }
}

// Groups consecutive items into sections, starting a new section whenever an article's section title changes.
fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    // A null input gives null, while an empty list gives an empty list of sections.
    if (items == null) {
        return null
    }
    val sections = mutableListOf<NewsItemSection>()
    val sectionItems = mutableListOf<NewsItem>()
    var sectionTitle: String? = null
    for (item in items) {
        when (item.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val article = item as NewsArticle
                // A new title closes the current section only if that section's title is
                // non-empty; otherwise the gathered items, such as leading ads, carry over into
                // the next titled section.
                if (sectionTitle != article.sectionTitle) {
                    if (!sectionTitle.isNullOrEmpty()) {
                        sections.add(NewsItemSection(sectionTitle, sectionItems.toList()))
                        sectionItems.clear()
                    }
                    sectionTitle = article.sectionTitle
                }
                sectionItems.add(item)
            }
            // Ads never change the title, so they join whichever section is being built.
            NewsItem.NewsItemType.AD -> sectionItems.add(item)
        }
    }
    if (sectionItems.isNotEmpty()) {
        // A trailing run of items that has no title gets an empty title.
        sections.add(NewsItemSection(sectionTitle ?: "", sectionItems.toList()))
    }
    return sections.toList()
}

fun createListItems(
    items: List<NewsItem>?,
    feedTitle: String?,
    showSectionHeaders: Boolean,
    articlesRearranger: (NewsItemSection) -> NewsItemSection,
): List<NewsListAdapter.NewsListItem> {
    // Articles without a layout style are removed before sectioning, so they neither open sections
    // nor break groups.
    val filteredItems = filterItems(items)
    val listItems = mutableListOf<NewsListAdapter.NewsListItem>()
    if (feedTitle != null) {
        listItems.add(NewsListAdapter.NewsListItem(NewsListAdapter.ListItemType.FEED_TITLE_HEADER, feedTitle))
    }
    val sections = createDefaultSectionsFromItems(filteredItems).orEmpty().map {
        val rearranged = articlesRearranger(it)
        NewsItemSection(rearranged.title, rearranged.items)
    }
    // The first section never gets a header, even when headers are enabled.
    sections.forEachIndexed { index, section ->
        if (index != 0 && showSectionHeaders) {
            listItems.add(NewsListAdapter.NewsListItem(NewsListAdapter.ListItemType.SECTION_HEADER, section.title))
        }
        var previousStyle = NewsListCellLayoutStyle.NONE
        var previousGroupTitle: String? = null
        for (item in section.items) {
            // Every ad gets a breaker, and so does every article whose style differs from the one
            // before it. Since the style resets per section and filtered articles never have NONE,
            // each section's first item always gets a breaker.
            if (item !is NewsArticle || item.listLayoutStyleType != previousStyle) {
                listItems.add(
                    NewsListAdapter.NewsListItem(NewsListAdapter.ListItemType.VISUAL_GROUP_ROW_BREAKER, "line breaker"),
                )
                // Resetting the group title makes a new group show its header again, even if the
                // title matches the one before the break.
                previousGroupTitle = null
            }
            if (item is NewsArticle) {
                previousStyle = item.listLayoutStyleType
                val groupTitle = item.listGroupTitle
                // Given SMALL_GROUP_ITEM articles titled A, A, B, headers go before the first and
                // the third.
                if (groupTitle != null && groupTitle != previousGroupTitle &&
                        item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                    listItems.add(
                        NewsListAdapter.NewsListItem(
                            NewsListAdapter.ListItemType.SMALL_LIST_ITEMS_HEADER,
                            item.listGroupTitle!!,
                        ),
                    )
                }
                // A null group title keeps the previous one, so in A, null, A the second A gets no
                // new header.
                item.listGroupTitle?.let { previousGroupTitle = it }
                listItems.add(NewsListAdapter.NewsListItem(NewsListAdapter.ListItemType.ARTICLE, item))
            } else if (item is NewsBannerAd) {
                previousStyle = NewsListCellLayoutStyle.NONE
                listItems.add(NewsListAdapter.NewsListItem(NewsListAdapter.ListItemType.AD, item))
            }
        }
    }
    return listItems
}

@Suppress("NestedBlockDepth")
fun filterItems(items: List<NewsItem>?): List<NewsItem>? {
    return items?.filter {
        when (it.itemType) {
            // Only articles are filtered; ads always pass.
            NewsItem.NewsItemType.ARTICLE -> (it as NewsArticle).listLayoutStyleType != NewsListCellLayoutStyle.NONE
            NewsItem.NewsItemType.AD -> true
        }
    }
}

fun isFullWidthCellViewType(viewType: NewsListAdapter.ViewType): Boolean {
    // Any view type not named here, such as SMALL_LIST, returns false.
    return viewType == NewsListAdapter.ViewType.TOP_IMAGE ||
            viewType == NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH ||
            viewType == NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE ||
            viewType == NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY ||
            viewType == NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY ||
            viewType == NewsListAdapter.ViewType.SECTION_HEADER ||
            viewType == NewsListAdapter.ViewType.FEED_TITLE_HEADER ||
            viewType == NewsListAdapter.ViewType.SMALL_ITEMS_LIST_HEADER ||
            viewType == NewsListAdapter.ViewType.BIG_TEXT_ONLY ||
            viewType == NewsListAdapter.ViewType.VISUAL_GROUP_ROW_BREAKER ||
            viewType == NewsListAdapter.ViewType.FULL_WIDTH_TEXT ||
            viewType == NewsListAdapter.ViewType.AD
}

fun shouldUseSingleColumnLayout(context: Context, newsListDisplayConfig: NewsListDisplayConfiguration): Boolean {
    // The resource flag forces a single column whatever column style the configuration holds.
    return context.resources.getBoolean(R.bool.m_use_single_column_in_news_list) ||
            newsListDisplayConfig.listLayoutColumnsStyle == NewsListColumnsLayoutStyle.SINGLE_COLUMN
}

fun viewTypesRequireAdditionalSpacing(viewType: Int, otherViewType: Int): Boolean {
    // Compares ordinals, so callers pass view types as Ints. It is true only when the first type
    // is a small list and the second is not a small list, a feed title header or a section header.
    val smallListViewType = NewsListAdapter.ViewType.SMALL_LIST.ordinal
    return viewType == smallListViewType &&
            otherViewType != smallListViewType &&
            otherViewType != NewsListAdapter.ViewType.FEED_TITLE_HEADER.ordinal &&
            otherViewType != NewsListAdapter.ViewType.SECTION_HEADER.ordinal
}
