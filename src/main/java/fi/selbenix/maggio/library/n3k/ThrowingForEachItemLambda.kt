/*
 * Expands a ForEach node into a nested styling tree. It checks the include condition and evaluates
 * the source, then binds each list element under foreachIndex, foreachItem and foreachCount. Each
 * element's content is laid out through the calculator and wrapped in a clear, zero-inset Styling.
 * All of these go into one outer Styling with the same column span and list layout style.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode

/**
 * Renders the [ForEachNode]'s content once per item of its source list. Returns null if the node
 * is not included or if the source value is not a list.
 */
internal class ThrowingForEachItemLambda(
    private val calculator: SizeCalculator,
    private val node: ForEachNode,
    private val itemInfo: ItemInfo,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
    private val columnSpan: Int,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {

    override operator fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        // The include check runs first, so a skipped node never evaluates its source.
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) return null

        val sourceValue = evaluate(node.source, evaluationContext)
        // Any non-list value, null included, logs a warning carrying the value or "(null)" and
        // yields no item.
        val sourceList = sourceValue as? List<*> ?: run {
            calculator.log.warn(
                "ForEach source was not a list",
                null,
                mapOf("sourceValue" to (sourceValue ?: "(null)")),
            )
            return null
        }

        val pageItemInfo = itemInfo as? ItemInfo.Article
        // Only Article items supply a list layout style; for other ItemInfo kinds pageStyle stays
        // null.
        val pageStyle = pageItemInfo?.info?.article?.listLayoutStyleType
        // The index is zero-based, so a three-element list binds foreachIndex 0, 1 and 2 with
        // foreachCount 3 each time.
        val pageItems = sourceList.mapIndexedNotNull { index, item ->
            val bindings = Bindings.makeWithNames(
                mapOf("foreachIndex" to index, "foreachItem" to item, "foreachCount" to sourceList.size),
                evaluationContext,
            )
            // A new SplitNamespace over the caller's namespace and an empty map is built per
            // element, and the bindings run against it.
            bindings.run(SplitNamespace(namespace, mapOf())) { namespace ->
                val contentItems = node.content.content.flatMap {
                    /**
                     * Height goes in as null for every element, while width, column span and
                     * modifiers are passed through unchanged.
                     */
                    calculator.displayItem(
                        node = it,
                        info = itemInfo,
                        availableHeight = null,
                        availableWidth = availableWidth,
                        columnSpan = columnSpan,
                        layoutModifiers = layoutModifiers,
                        namespace = namespace,
                    )
                }
                DisplayItem.Styling(
                    DisplayColorVariants.clear,
                    emptyList(),
                    0.0,
                    contentItems,
                    columnSpan,
                    null, null, null,
                    pageStyle,
                    null, null,
                    EdgeInsets.zero,
                    null, null,
                    emptyList(),
                    null, null, null, null,
                )
            }
        }

        // An empty source list still returns a Styling, one with no children.
        return DisplayItem.Styling(
            DisplayColorVariants.clear,
            emptyList(),
            0.0,
            pageItems,
            columnSpan,
            null, null, null,
            pageStyle,
            null, null,
            EdgeInsets.zero,
            null, null,
            emptyList(),
            null, null, null, null,
        )
    }

}
