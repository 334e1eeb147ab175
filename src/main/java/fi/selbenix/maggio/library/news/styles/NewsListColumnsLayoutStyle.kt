package fi.selbenix.maggio.library.news.styles

/**
 * The list_layout_type of a news list.
 */
enum class NewsListColumnsLayoutStyle {
    SINGLE_COLUMN,
}
