package fi.selbenix.maggio.library.news

/**
 * An item's place in the laid-out news list: its row and its position in the row.
 */
data class NewsListIndex(val row: Int, val item: Int)
