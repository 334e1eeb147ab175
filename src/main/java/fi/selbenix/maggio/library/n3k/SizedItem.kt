/*
 * Wraps the three kinds of item that get sized (article, title and banner ad) in one sealed type.
 * Its properties branch on the kind, so callers need not match it themselves.
 */
package fi.selbenix.maggio.library.n3k

internal sealed class SizedItem {
    // Helper for codes that doesn't depend on the item type.
    // prefer using the specific Article/Title/BannerAd instead of using `article` when possible.
    val article: ArticleItem?
        get() = (this as? Article)?.item

    val displayItem: DisplayItem
        get() {
            return when (this) {
                is Article -> item.displayItem
                is Title -> item.displayItem
                is BannerAd -> item.displayItem
            }
        }

    /**
     * Only articles can report false; titles and banner ads always count as first in their group.
     */
    val isFirstInGroup: Boolean
        get() {
            return when (this) {
                is Article -> item.articleInfo.isFirstInGroup
                is Title,
                is BannerAd -> true
            }
        }

    /**
     * Titles and banner ads are never inside a carousel; for an article it is true only when its
     * info says so.
     */
    val isInsideCarousel: Boolean
        get() {
            return when (this) {
                is Article -> this.item.articleInfo?.isInsideCarousel == true
                is Title -> false
                is BannerAd -> false
            }
        }

    data class Article(val item: ArticleItem) : SizedItem()
    data class Title(val item: TitleItem) : SizedItem()
    data class BannerAd(val item: BannerAdItem) : SizedItem()
}
