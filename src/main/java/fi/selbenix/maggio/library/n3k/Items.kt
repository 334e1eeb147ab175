/*
 * Describes feed items: where an article sits, a banner ad, and the placed forms of both.
 * ArticleInfo and BannerAdInfo also serve as expression namespaces by answering a fixed set of
 * names. After placement, articles, section titles and banner ads are wrapped as
 * ListPositionedItem, so a row can hold any of them and still give the shared PositionedItem.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.util.UUID

/**
 * The three is-inside flags of ArticleInfo come from this value, so at most one of them is true,
 * and all are false for UNGROUPED.
 */
enum class ArticleGrouping { INSIDE_CAROUSEL, INSIDE_COLLECTION, INSIDE_SMALL_GROUP, UNGROUPED }

enum class TitleType { COLLECTION, SMALL_LIST_GROUP, CAROUSEL }

/** Where an article sits in the feed; expressions read it as `self.articleInfo`. */
data class ArticleInfo(
    val article: NewsArticle,
    val itemGroupIndex: Int,
    val itemGroupCount: Int,
    val articleIndexInSection: Int,
    val positionInGroup: Int,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    val column: Int,
) : EvaluationNamespace {
    val isInsideCarousel: Boolean get() = grouping == ArticleGrouping.INSIDE_CAROUSEL
    val isInsideCollection: Boolean get() = grouping == ArticleGrouping.INSIDE_COLLECTION
    val isInsideSmallGroup: Boolean get() = grouping == ArticleGrouping.INSIDE_SMALL_GROUP

    /**
     * Names outside this list give null, article among them: e.g. self.articleInfo.column gives
     * the column, while self.articleInfo.article gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "itemGroupIndex" -> itemGroupIndex
        "itemGroupCount" -> itemGroupCount
        "articleIndexInSection" -> articleIndexInSection
        "positionInGroup" -> positionInGroup
        "isFirstInGroup" -> isFirstInGroup
        "isLastInGroup" -> isLastInGroup
        "isInsideCarousel" -> isInsideCarousel
        "isInsideCollection" -> isInsideCollection
        "isInsideSmallGroup" -> isInsideSmallGroup
        "column" -> column
        else -> null
    }
}

/** A banner ad of the feed; expressions read it as `self.titleInfo`. */
data class BannerAdInfo(val bannerAd: NewsBannerAd) : EvaluationNamespace {
    /**
     * Answers only type, always with the string bannerAd; every other name gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "type" -> "bannerAd"
        else -> null
    }
}

/**
 * Joins an article's feed position and id to the display item built for it.
 */
data class ArticleItem(val articleInfo: ArticleInfo, val articleId: UUID, val displayItem: DisplayItem)

data class BannerAdItem(val bannerAdInfo: BannerAdInfo, val displayItem: DisplayItem)

/** A placed item; the frame is relative to the parent item (list coordinates for root items). */
data class PositionedItem(
    val frame: LayoutRect,
    val parentInArticle: LayoutPoint,
    val displayItem: DisplayItem,
    val children: List<PositionedItem>,
)

/**
 * startsNewRow records whether placement began a new row with this article.
 */
data class PositionedArticle(val articleItem: ArticleItem, val positionedItem: PositionedItem, val startsNewRow: Boolean) {
    val isInsideCarousel: Boolean get() = articleItem.articleInfo.isInsideCarousel
}

data class PositionedSectionTitle(val titleItem: TitleItem, val positionedItem: PositionedItem)

data class PositionedBannerAd(val bannerAdItem: BannerAdItem, val positionedItem: PositionedItem)

/** One item of a laid-out feed row. */
sealed class ListPositionedItem {
    /**
     * Lets a row read the frame and children of every variant in the same way.
     */
    abstract val positionedItem: PositionedItem

    /**
     * Null for section titles and banner ads.
     */
    val article: PositionedArticle?
        get() = (this as? Article)?.positionedArticle

    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem() {
        override val positionedItem: PositionedItem get() = positionedArticle.positionedItem
    }

    data class SectionTitle(val sectionTitle: PositionedSectionTitle) : ListPositionedItem() {
        override val positionedItem: PositionedItem get() = sectionTitle.positionedItem
    }

    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem() {
        override val positionedItem: PositionedItem get() = bannerAd.positionedItem
    }
}
