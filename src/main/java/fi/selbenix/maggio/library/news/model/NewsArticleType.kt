package fi.selbenix.maggio.library.news.model

/**
 * An article's "type" key; NewsArticle.getType maps unknown values to NORMAL.
 */
enum class NewsArticleType {
    NORMAL,
    FEATURE,
}
