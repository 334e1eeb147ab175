package fi.selbenix.maggio.library.n3k

/**
 * Puts sized items into rows and columns. Titles, banner ads, the items after them and the first
 * item of each group start a new row; a carousel keeps all its items in one row; otherwise an item
 * goes to the next free column and wraps when its span does not fit.
 */
internal class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {
    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val numberOfColumns = screenLayouter.numberOfColumns
        val result = mutableListOf<ColumnPositionedItem>()
        var row = -1
        var column = 0
        var previous: SizedItem? = null
        for (item in items) {
            val columnSpan = ((item.displayItem as? DisplayItem.Styling)?.columnSpan ?: 1).coerceIn(1, numberOfColumns)
            val startsNewRow = when {
                previous == null -> true
                item !is SizedItem.Article || previous !is SizedItem.Article -> true
                item.isInsideCarousel -> item.isFirstInGroup
                previous.isInsideCarousel -> true
                item.isFirstInGroup -> true
                else -> column + columnSpan > numberOfColumns
            }
            if (startsNewRow) {
                row++
                column = 0
            }
            result.add(ColumnPositionedItem(item, startsNewRow, column, columnSpan, row))
            column += columnSpan
            previous = item
        }
        return result
    }
}
