package fi.selbenix.maggio.library.news.styles

/**
 * An article's list_layout_style. NONE hides the article from the list; UNRECOGNIZED is any name
 * not listed here.
 */
enum class NewsListCellLayoutStyle {
    NONE,
    UNRECOGNIZED,
    FEATURED,
    BIG,
    SMALL,
    SMALL_GROUP_ITEM,
    FULL_WIDTH_TEXT,
    CAROUSEL_CARD,
}
