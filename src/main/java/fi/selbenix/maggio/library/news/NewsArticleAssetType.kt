package fi.selbenix.maggio.library.news

/**
 * The kinds of files an article downloads, in the order they are fetched.
 */
enum class NewsArticleAssetType {
    ASSETS,
    PHOTOS_REQUIRED_BY_HTML,
    GALLERY_PHOTOS,
}
