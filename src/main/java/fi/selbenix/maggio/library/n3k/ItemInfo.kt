/*
 * Tags each item as a title, article or banner ad so layout selection can branch on its kind.
 */
package fi.selbenix.maggio.library.n3k

sealed class ItemInfo {
    data class Title(val info: TitleInfo): ItemInfo()
    data class Article(val info: ArticleInfo): ItemInfo()
    data class BannerAd(val info: BannerAdInfo): ItemInfo()
}
