/*
 * Builds a styling container item for a block, evaluating its attributes in the given namespace.
 * Padding, size, background color, corner radius and shadow are evaluated first. Then each child
 * node is laid out and appended to the list passed in, which becomes the returned item's content.
 * Each call appends to that same list.
 */
package fi.selbenix.maggio.library.n3k

internal class ThrowingStylingItemValue(
    private val block: ThrowingStylingItemBlock,
    private val rounded: ThrowingStylingItemRounded,
    private val childItems: MutableList<DisplayItem>
) : (SplitNamespace) -> DisplayItem.Styling {
    override fun invoke(ns: SplitNamespace): DisplayItem.Styling {
        val padding = block.node.padding?.let { block.calculator.edgeInsets(it, ns).rounded(block.calculator.rounder) } ?: EdgeInsets.zero
        // forceHeight overrides the node's height. A height that is still null means the container
        // has no fixed height, and children receive null as well.
        val height = block.forceHeight ?: block.node.height?.let {
            block.calculator.optionalEvaluate(it, block.node, "height", ns)?.let(rounded)
        }
        val width = block.node.width?.let {
            rounded(block.calculator.requireEvaluate(it, block.node, "width", ns))
        }
        // For example, with no node width, an availableWidth of 320 and a padding.width of 16,
        // each child is laid out in 304.
        val contentWidth = width ?: block.availableWidth
        val backgroundColor = block.node.backgroundColor?.let {
            block.calculator.color(block.calculator.requireEvaluate(it, block.node, "backgroundColor", ns))
        }
        val cornerRadius = block.node.cornerRadius?.let { rounded(block.calculator.requireEvaluate(it, block.node, "cornerRadius", ns)) }
        // If the shadow color resolves to null, the shadow is dropped and its radius and offsets
        // are never evaluated.
        val shadow = block.node.shadow?.let {
            val color = block.calculator.color(block.calculator.requireEvaluate(it.color, block.node, "shadow.color", ns))
            if (color != null) {
                DisplayShadow(
                    color = color,
                    radius = rounded(block.calculator.requireEvaluate(it.radius, block.node, "shadow.radius", ns)),
                    offset = Size(
                        rounded(block.calculator.requireEvaluate(it.offsetX, block.node, "shadow.offsetX", ns)),
                        rounded(block.calculator.requireEvaluate(it.offsetY, block.node, "shadow.offsetY", ns))
                    )
                )
            } else {
                null
            }
        }
        // Children are laid out inside the padding.
        for (childNode in block.node.content.content) {
            // Each child can produce several display items, and all of them are added in node
            // order.
            childItems.addAll(
                block.calculator.displayItem(
                    childNode,
                    block.itemInfo,
                    height,
                    contentWidth - padding.width,
                    block.columnSpan,
                    block.layoutModifiers,
                    ns
                )
            )
        }
        // A list layout style exists only for article items; any other item leaves it null.
        val listLayoutStyle = (block.itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType
        val tapTarget = block.node.tapTarget?.let {
            block.calculator.requireEvaluate(it, block.node, "tapTarget", ns)
        }
        // A missing color or corner radius defaults to clear and 0.0, but width stays null when
        // the node has none, even though children used availableWidth.
        return DisplayItem.Styling(
            backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
            bindings = block.node.bindings,
            cornerRadius = cornerRadius ?: 0.0,
            content = childItems,
            columnSpan = block.columnSpan,
            float = block.node.float,
            height = height,
            id = block.node.id,
            listLayoutStyle = listLayoutStyle,
            maxY = block.node.maxY,
            minHeight = block.node.minHeight,
            padding = padding,
            positionSwitch = block.node.positionSwitch,
            shadow = shadow,
            squeezeOrder = block.node.squeezeOrder,
            tapTarget = tapTarget,
            width = width,
            x = block.node.x,
            y = block.node.y
        )
    }

}
