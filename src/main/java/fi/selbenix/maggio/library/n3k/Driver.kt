/*
 * Turns a list of news items into positioned layout rows. Items are first split into runs of
 * consecutive articles that share a list group and collection, optionally reordered for two-column
 * flow, and converted to ItemInfo with title rows inserted. They then pass through size
 * calculation, column positioning and placement. Two post-passes may derive
 * StylingLayoutModifiers, either omitting adjacent placeholder images or forcing uniform heights,
 * and the whole pipeline then reruns from the same items with those modifiers applied.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.max
import kotlin.math.min

/** Entry point for the n3k layout system, implementing the core layout algorithm. Most of the time calling
 * Driver.process will be all you need, and almost everything else will be used internally. */
internal class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator
) {

    /**
     * Converts the raw items once, then delegates to the private pipeline, which may rerun itself
     * with extra modifiers.
     */
    fun process(articleItems: Array<NewsItem>, layoutSpec: LayoutSpecification): List<List<ListPositionedItem>> {
        return process(
            articleItems.itemInfos(screenLayouter),
            layoutSpec
        )
    }

    /**
     * Each pass recomputes sizes, columns and placement from the same items, and only the modifier
     * set changes between passes. A rerun's result replaces this pass's result rather than being
     * merged with it.
     */
    private fun process(
        items: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    ): List<List<ListPositionedItem>> {
        // Size calculation receives the modifiers, which is how omit-placeholder and force-height
        // results from an earlier pass take effect.
        val displayItems = sizeCalculator.displayItems(items, layoutModifiers)
        val columnItems = columnCalc.position(displayItems)

        /**
         * Adjacent placeholder removal is modelled as new StylingLayoutModifiers, so the driver
         * restarts its pipeline after adding them.
         * */
        if (layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages != null && !layoutModifiers.containsOmitPlaceholder) {
            // This check runs before placement because it only needs column rows. It is skipped
            // once the current modifiers already report containsOmitPlaceholder.
            val omitPlaceholderModifiers = makeOmitAdjacentModifiers(
                removal = requireNotNull(layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages),
                columnItems
            )

            // When no row qualifies, processing continues in this pass without a rerun.
            if (omitPlaceholderModifiers.isNotEmpty()) {
                return process(items, layoutSpec, layoutModifiers.adding(omitPlaceholderModifiers))
            }
        }

        val placedItems = placementCalculator.position(columnItems)

        // Force height modifiers are generated for carousels and uniform height groups, then the
        // pipeline is run again with those modifiers applied.
        if (!layoutModifiers.containsForceHeight) {
            // Carousel and uniform-height modifiers are collected together so that both are
            // applied in a single rerun.
            val newModifiers = mutableListOf<StylingLayoutModifier>()

            if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                // Each carousel row becomes its own group, so each carousel's heights are
                // equalised independently of other carousels.
                val carousels = placedItems.findCarousels()
                newModifiers.addAll(carousels.makeForceHeightModifiers())
            }

            // Every configuration is checked against every placed row. A row matched by several
            // configurations gets ForceHeight modifiers from each of them.
            val uniformHeightConfigurations = layoutSpec.layoutModifiers.forceUniformHeight
            newModifiers.addAll(uniformHeightConfigurations
                .flatMap { uniformHeightConfiguration ->
                    val articlesToForce = placedItems.mapNotNull {
                        // Select all articles in column if the first article matches the configuration.
                        val articlesInColumn = it.mapNotNull { it.article }

                        // A row with no articles has no first article and is skipped. Non-article
                        // items in a matching row are never forced, because only articlesInColumn
                        // is returned.
                        articlesInColumn.firstOrNull()
                            ?.articleItem?.articleInfo?.article
                            ?.takeIf {  article ->
                                article.listLayoutStyle == uniformHeightConfiguration.listLayoutStyle && (
                                if (uniformHeightConfiguration.requireCollection) article.collectionTitle != null else true
                                )
                            }
                            ?.let { articlesInColumn }
                    }
                    articlesToForce.makeForceHeightModifiers()
                }
            )

            // The rerun keeps all existing modifiers and appends the new ones.
            if (newModifiers.isNotEmpty()) {
                return process(
                    items,
                    layoutSpec,
                    layoutModifiers = StylingLayoutModifiers(layoutModifiers.modifiers + newModifiers)
                )
            }
        }

        // Reached only when no rerun was needed, so this is the final layout.
        return placedItems
    }
}

/**
 * Combines the predicates with OR. An empty list gives a predicate that is always false.
 */
private fun <T> anyPredicate(predicates: List<(T) -> Boolean>): (T) -> Boolean {
    return { item -> predicates.any { predicate -> predicate(item) } }
}

/**
 * Ads, and items that are not NewsArticle, never share a collection. Articles match when title,
 * subtitle and icon asset are all equal, so two articles with no collection data at all also count
 * as the same collection.
 */
private fun NewsItem.areInSameCollection(item: NewsItem): Boolean {
    if (itemType == NewsItem.NewsItemType.AD || item.itemType == NewsItem.NewsItemType.AD) {
        return false
    }
    val article = this as? NewsArticle ?: return false
    val otherArticle = item as? NewsArticle ?: return false
    return article.collectionTitle == otherArticle.collectionTitle &&
        article.collectionSubtitle == otherArticle.collectionSubtitle &&
        article.collectionIconAsset == otherArticle.collectionIconAsset
}

/**
 * The list-layout style type must match. The title check only looks at this item's title: when it
 * is null or empty, any following article of that style joins, while a non-empty title must equal
 * the other's. For example, a titled article followed by an untitled one of the same style does
 * not match.
 */
private fun NewsItem.areInSameListGroup(item: NewsItem): Boolean {
    if (itemType == NewsItem.NewsItemType.AD || item.itemType == NewsItem.NewsItemType.AD) {
        return false
    }
    val article = this as? NewsArticle ?: return false
    val otherArticle = item as? NewsArticle ?: return false
    return article.listLayoutStyleType == otherArticle.listLayoutStyleType &&
        (article.listGroupTitle.isNullOrEmpty() ||
            article.listGroupTitle == otherArticle.listGroupTitle)
}

/**
 * A row counts as a carousel when its first article is inside a carousel. Non-article items are
 * dropped from the returned row, and rows without articles are skipped.
 */
internal fun List<List<ListPositionedItem>>.findCarousels(): List<List<PositionedArticle>> {
    return mapNotNull { rowItems ->
        val rowArticles = rowItems.mapNotNull { it.article }
        rowArticles.takeIf { rowArticles.firstOrNull()?.isInsideCarousel == true }
    }
}

/**
 * Returns a finder that searches a display item tree for an Image with the given id. Spacer,
 * Rectangle and Text never match, and Styling nodes are searched through their children.
 */
private fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    fun findImage(displayItem: DisplayItem): DisplayItem.Image? {
        return when (displayItem) {
            is DisplayItem.Spacer,
            is DisplayItem.Rectangle,
            is DisplayItem.Text,
            -> null
            is DisplayItem.Styling -> {
                // Every child is searched before the first non-null result is picked, so child
                // order decides between several matches.
                displayItem.children.map { findImage(it) }.firstOrNull { it != null }
            }
            is DisplayItem.Image -> {
                if (displayItem.id == id) displayItem else null
            }
        }
    }
    val imageMaker: (DisplayItem) -> DisplayItem.Image? = { findImage(it) }
    return imageMaker
}

/**
 * Insert title rows before rows inside a carousel, a new collection or a small list group.
 */
private fun List<List<ItemInfo>>.insertTitles(): List<List<ItemInfo>> {
    // Each input list is one item group, and its first item decides the title. A title is emitted
    // as its own one-item list directly before the group.
    val flattenedList = mutableListOf<List<ItemInfo>>()
    // Only article groups update this. An ad group in between does not reset it, so a collection
    // interrupted by an ad gets no second collection title while the collection data stays equal.
    var previousArticle: NewsArticle? = null
    for (itemRow in this) {
        val articleRowItem = itemRow.firstOrNull() as? ItemInfo.Article
        if (articleRowItem != null) {
            val info = articleRowItem.info
            val collectionTitle = info.article.collectionTitle
            val listGroupTitle = info.article.listGroupTitle
            // The first article group always counts as a new collection.
            val hasNewCollection = previousArticle?.let { !it.areInSameCollection(info.article) } ?: true
            when {
                // Carousel titles are added before every carousel group without checking
                // hasNewCollection. Because the first matching branch wins, a carousel group never
                // also gets a collection title.
                info.isInsideCarousel && collectionTitle != null -> {
                    val title = ItemInfo.Title(TitleInfo(collectionTitle, null, null, TitleType.CAROUSEL, info))
                    flattenedList.add(listOf(title))
                }
                info.isInsideCollection && hasNewCollection && collectionTitle != null -> {
                    val title = ItemInfo.Title(
                        TitleInfo(
                            collectionTitle,
                            info.article.collectionSubtitle,
                            info.article.collectionIconAsset,
                            TitleType.COLLECTION,
                            info,
                        )
                    )
                    flattenedList.add(listOf(title))
                }
                // Small-group titles are likewise repeated before each titled small-group group.
                info.isInsideSmallGroup && listGroupTitle != null -> {
                    val title = ItemInfo.Title(TitleInfo(listGroupTitle, null, null, TitleType.SMALL_LIST_GROUP, info))
                    flattenedList.add(listOf(title))
                }
            }
            previousArticle = info.article
        }
        // The group itself is always kept, placed after any title.
        flattenedList.add(itemRow)
    }
    return flattenedList
}

/**
 * The steps are: split into groups, optionally reorder small groups, map each group to ItemInfo,
 * insert title rows, then flatten into one list.
 */
internal fun Array<NewsItem>.itemInfos(layouter: ScreenLayouter): List<ItemInfo> {
    // Running article index across all groups
    var articleIndexInSection = 0
    val modifiedItems = splitGroups().modifiedItemGroups(layouter).mapIndexed { itemGroupIndex, itemGroup ->
        when (itemGroup.firstOrNull()?.itemType) {
            null -> emptyList<ItemInfo>()
            NewsItem.NewsItemType.ARTICLE -> {
                // Groups of more than one item form only between NewsArticles, because
                // areInSameListGroup rejects everything else.
                val firstArticle = itemGroup.first() as NewsArticle
                itemGroup.mapIndexed { positionInGroup, item ->
                    val article = item as NewsArticle
                    // Grouping is decided per article, but carousel and small-group membership
                    // also depend on the group's first article. For example, a CAROUSEL_CARD
                    // article whose group starts with an article without a collectionTitle shares
                    // that null title, because groups only join equal collection data, so it ends
                    // up UNGROUPED.
                    val articleGrouping = when {
                        article.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD && firstArticle.collectionTitle != null -> {
                            ArticleGrouping.INSIDE_CAROUSEL
                        }
                        article.collectionTitle != null -> {
                            ArticleGrouping.INSIDE_COLLECTION
                        }
                        article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && firstArticle.listGroupTitle != null -> {
                            ArticleGrouping.INSIDE_SMALL_GROUP
                        }
                        else -> {
                            ArticleGrouping.UNGROUPED
                        }
                    }
                    // The counter is post-incremented, so the first article overall gets 0, and
                    // ads never advance it. The last argument is the position modulo the column
                    // count: with 3 columns, positions 0 to 4 give 0, 1, 2, 0, 1.
                    val articleInfo = ArticleInfo(
                        article,
                        itemGroupIndex,
                        itemGroup.count(),
                        articleIndexInSection++,
                        positionInGroup,
                        isFirstInGroup = positionInGroup == 0,
                        isLastInGroup = positionInGroup == itemGroup.count() - 1,
                        articleGrouping,
                        positionInGroup % layouter.numberOfColumns,
                    )
                    ItemInfo.Article(articleInfo)
                }
            }
            NewsItem.NewsItemType.AD -> {
                // Ad groups become one BannerAdInfo per item, and under the grouping rules each ad
                // stands alone.
                itemGroup.map { ItemInfo.BannerAd(BannerAdInfo(it as NewsBannerAd)) }
            }
        }
    }.insertTitles()
    return modifiedItems.flatten()
}

/**
 * For each group, every article is forced to the tallest height when the heights differ. Groups
 * with fewer than two articles, or with a spread under 0.0001, are left alone. For example,
 * heights 120, 140 and 130 give three ForceHeight modifiers of 140.
 */
internal fun List<List<PositionedArticle>>.makeForceHeightModifiers(): List<StylingLayoutModifier> {
    return flatMap { positionedArticles: List<PositionedArticle> ->
        val heights = positionedArticles.map { item: PositionedArticle -> item.positionedItem.frame.height }
        if (heights.size < 2) return@flatMap emptyList()
        val (min, max) = heights.minMax() ?: return@flatMap emptyList()
        if (Math.abs(max - min) < 0.0001) return@flatMap emptyList()
        positionedArticles.map { StylingLayoutModifier.ForceHeight(articleId = it.articleItem.articleId, height = max) }
    }
}

/**
 * Rows are keyed by ColumnPositionedItem.row. A row qualifies when, for at least one configured
 * id, every item in it holds an Image with that id whose image is non-null. All articles in
 * qualifying rows get OmitPlaceholder, non-article items are ignored, and an empty id list yields
 * nothing.
 */
internal fun makeOmitAdjacentModifiers(
    removal: LayoutModifiers.AdjacentPlaceholderImageRemoval,
    columnItems: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {
    val rowIsPlaceholdersPredicate = anyPredicate(removal.id.map { rowHasOnlyPlaceholders(it) })
    return columnItems.groupBy { it.row }
        .filter(rowIsPlaceholdersPredicate)
        .values.flatten()
        .mapNotNull { it.item.article?.articleId }
        .map { articleId -> StylingLayoutModifier.OmitPlaceholder(articleId) }
}

private fun rowHasOnlyPlaceholders(id: String): (Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
    // The finder is built once per id and reused for every row.
    val imageFinder = image(id)
    return { (_: Int, items: List<ColumnPositionedItem>) ->
        items.all { imageFinder(it.displayItem)?.image != null }
    }
}

/**
 * Finds both values in a single pass. An empty list gives null, which makeForceHeightModifiers
 * treats as nothing to force.
 */
private fun List<Double>.minMax(): MinMax? {
    val firstItem = firstOrNull() ?: return null
    var minItem = firstItem
    var maxItem = firstItem
    drop(1).forEach { item ->
        minItem = min(minItem, item)
        maxItem = max(maxItem, item)
    }
    return MinMax(minItem, maxItem)
}

private fun List<List<NewsItem>>.modifiedItemGroups(layouter: ScreenLayouter): List<List<NewsItem>> {
    // Groups are reordered only when the layouter names a rule. A failure while reading the rule
    // means no reordering.
    return when (layouter.safeSmallGroupItemReordering()) {
        null -> this
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS -> reorderArticlesIntoTwoColumns()
    }
}

/**
 * Interleaves a small group so that reading two items per row fills the first column top to
 * bottom, then the second. For example, five articles A B C D E give a column size of 3, columns
 * ABC and DE plus a pad, and the output A D B E C.
 */
private fun List<List<NewsItem>>.reorderArticlesIntoTwoColumns(): List<List<NewsItem>> {
    return map { itemGroup ->
        val firstInGroup = itemGroup.firstOrNull() ?: return@map itemGroup
        if (firstInGroup is NewsBannerAd) return@map itemGroup
        val articleGroup = (firstInGroup as? NewsArticle) ?: return@map itemGroup
        val groupItems = itemGroup.map { it as NewsArticle }
        val mainGroupSize = groupItems.count()
        // Only SMALL_GROUP_ITEM groups with at least four items are reordered.
        if (articleGroup.listLayoutStyleType != NewsListCellLayoutStyle.SMALL_GROUP_ITEM || mainGroupSize < 4) {
            return@map itemGroup
        }

        val columnSize = Math.ceil((mainGroupSize / 2.0)).toInt()
        val firstColumnArticles = groupItems.take(columnSize)
        val remainderColumnArticles: MutableList<NewsArticle?> = groupItems.drop(columnSize).toMutableList()

        // The null pad keeps zip from dropping the last first-column article, because zip stops at
        // the shorter list. listOfNotNull then removes the pad.
        if (remainderColumnArticles.size < firstColumnArticles.size) {
            remainderColumnArticles.add(null)
        }

        // Rounding the column size up leaves the second column equal in length or one shorter, so
        // after padding the sizes always match.
        require(firstColumnArticles.size == remainderColumnArticles.size)
        firstColumnArticles.zip(remainderColumnArticles).flatMap { (first: NewsArticle, second: NewsArticle?) ->
            listOfNotNull(first, second)
        }
    }
}

/**
 * Reads the small group item reordering rule, logging any error.
 *
 * @return the layout modifier or null
 */
private fun ScreenLayouter.safeSmallGroupItemReordering(): LayoutModifiers.SmallGroupItemReordering.Rule? {
    // An exception thrown while reading the property is logged and treated as no rule.
    try {
        return smallGroupItemReordering
    } catch (e: Exception) {
        Log.warn("Error in small group item reordering", e)
    }
    return null
}

// Group by (1) type, (2) small group title, and (3) collection
private fun Array<NewsItem>.splitGroups(): List<List<NewsItem>> {
    // Consecutive items share a group while shouldExtendGroup holds for the previous and current
    // item. An empty array gives no groups.
    val itemGroups: MutableList<MutableList<NewsItem>> = mutableListOf()
    var currentGroup: MutableList<NewsItem>? = null
    var previousItem: NewsItem? = null
    for (item in this) {
        if (previousItem != null && previousItem.shouldExtendGroup(item)) {
            // currentGroup is always set when previousItem is, because the first item always takes
            // the else branch.
            currentGroup!!.add(item)
        } else {
            currentGroup = mutableListOf(item)
            itemGroups.add(currentGroup)
        }
        previousItem = item
    }
    return itemGroups
}

private fun NewsItem.shouldExtendGroup(item: NewsItem): Boolean {
    // Both checks must pass, so an ad always ends the current group and starts its own.
    return this.areInSameListGroup(item) && this.areInSameCollection(item)
}
