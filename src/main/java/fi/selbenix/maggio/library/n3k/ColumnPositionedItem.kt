/*
 * Pairs a SizedItem with its grid placement (column, span, row, new-row flag) and reads three
 * properties straight from that item.
 */
package fi.selbenix.maggio.library.n3k

internal data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    val columnSpan: Int,
    val row: Int,
) {
    val displayItem: DisplayItem by item::displayItem

    val isInsideCarousel: Boolean by item::isInsideCarousel

    val isFirstInGroup: Boolean by item::isFirstInGroup
}
