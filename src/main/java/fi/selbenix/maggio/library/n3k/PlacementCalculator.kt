/*
 * Computes on-screen frames for a sequence of column items and their nested display items by
 * evaluating layout expressions against a namespace. The list-level position walks the items in
 * order and tracks where the next item starts, the bottoms of the current row, and copies of each
 * earlier item's self names. It gives each item a SplitNamespace of shared standard names plus
 * per-item names. The item-level position dispatches by kind. Images, rectangles and texts take
 * coordinates from their own expressions, then from the first matching position switch case, then
 * from the origin. Stylings stack their children, may lay themselves out again with height limits,
 * and share extra height among spacers; every item with an id is written back into the namespace
 * for later expressions.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import kotlin.math.max

/**
 * Every expression result passes through rounder before it becomes a coordinate, and makeContext
 * turns a namespace into the context that expressions and conditions are evaluated in.
 */
internal class PlacementCalculator(val assetAccess: AssetAccess, val dateFormatters: DateFormatters, val layoutSpec: LayoutSpecification, val log: StylingLog, val makeContext: (EvaluationNamespace) -> EvaluationContext, val rounder: (Double) -> Double, val scaler: ValueScaler, val screenLayouter: ScreenLayouter, val typefaceMetrics: TypefaceMetrics) {

    /**
     * Only stylings use articleOrigin, isRoot and maxHeights. A spacer gets a zero frame and a
     * zero parent offset, and it is never registered in the namespace.
     */
    internal fun position(item: DisplayItem, origin: LayoutPoint, parentInArticle: LayoutPoint, articleOrigin: LayoutPoint, isRoot: Boolean, maxHeights: Map<String, Double>, namespace: SplitNamespace): PositionedItem {
        return when (item) {
            is DisplayItem.Image -> positionImage(item, origin, parentInArticle, namespace)
            is DisplayItem.Text -> positionText(item, origin, parentInArticle, namespace)
            DisplayItem.Spacer -> PositionedItem(LayoutRect.zero, LayoutPoint.zero, item, emptyList())
            is DisplayItem.Rectangle -> positionRect(item, origin, parentInArticle, namespace)
            is DisplayItem.Styling -> positionStyling(item, origin, parentInArticle, articleOrigin, isRoot, maxHeights, namespace)
        }
    }

    /**
     * A null result means evaluation failed and was logged as an error. Callers treat null as "not
     * set" and fall back to their next candidate with the ?: operator.
     */
    internal fun calculatePosition(node: ExpressionTreeNode, item: DisplayItem, namespace: EvaluationNamespace): Double? {
        try {
            val evaluation = requireEvaluate(node, makeContext.invoke(namespace))
            return evaluation.asDouble()
        } catch (e: Exception) {
            log.error("Failed to calculate position value from expression", e, mapOf("expression" to node, "item" to item))
            return null
        }
    }

    /**
     * Used for expressions that may legitimately yield nothing: evaluate can return null. Failures
     * are logged only at debug level, so they do not show up as errors.
     */
    internal fun optionalCalculatePosition(node: ExpressionTreeNode, item: DisplayItem, namespace: EvaluationNamespace): Double? {
        try {
            val evaluation = evaluate(node, makeContext.invoke(namespace))
            return (evaluation?.asDouble())
        } catch (e: Exception) {
            log.debug("Failed to calculate optional position value from expression", e, mapOf("expression" to node, "item" to item))
            return null
        }
    }

    /**
     * Expressions run against localNames, a copy whose self holds this image's size and origin, so
     * they can refer to self without touching the shared namespace. The switch conditions at the
     * next steps are evaluated against the original namespace, not the copy.
     */
    private fun positionImage(image: DisplayItem.Image, origin: LayoutPoint, parentInArticle: LayoutPoint, namespace: SplitNamespace): PositionedItem {
        val localNames = namespace.copy()
        addToSelf(localNames, image.size, origin, parentInArticle)
        val calculate: (ExpressionTreeNode) -> Double? = { expr ->
            calculatePosition(expr, image, localNames)?.let(rounder)
        }
        val context = makeContext.invoke(namespace)
        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalMidY: Double? = null
        // Values already evaluated before a failure are kept
        try {
            // Only the first case whose condition holds is used. Later cases are ignored even if
            // they also match.
            val node = image.positionSwitch?.firstOrNull { evaluateConditional(it.condition, context) }
            if (node != null) {
                conditionalX = node.x?.let(calculate)
                conditionalY = node.y?.let(calculate)
                // midY names the vertical centre, so half the height is subtracted to get the top
                // edge. For example, midY 100 with height 40 gives a top of 80.
                conditionalMidY = node.midY?.let(calculate)?.minus(image.size.height / 2.0)
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }
        // The item's own expressions take precedence over the conditional ones
        val x = image.x?.let(calculate) ?: conditionalX ?: origin.x
        // Without a y expression or a switch value, the item sits at the origin the caller passed
        // in.
        val y = image.y?.let(calculate) ?: conditionalY ?: origin.y
        val midY = image.midY?.let(calculate)?.minus(image.size.height / 2) ?: conditionalMidY
        // A midY value, from the item or the switch, overrides y entirely.
        val layoutRect = LayoutRect.make(x, midY ?: y, image.size)
        val positionedItem = PositionedItem(layoutRect, parentInArticle, image, emptyList())
        val id = image.id
        // Registering in the shared namespace rather than localNames lets the expressions of items
        // positioned later read this frame by id.
        if (id != null) {
            namespace.set(id, positionedItem)
        }
        return positionedItem
    }

    /**
     * Resolves a rectangle exactly as positionImage resolves an image: the own expression, then
     * the first matching switch case, then the origin, with midY converted to a top edge and
     * taking precedence over y.
     */
    private fun positionRect(rectangle: DisplayItem.Rectangle, origin: LayoutPoint, parentInArticle: LayoutPoint, namespace: SplitNamespace): PositionedItem {
        val localNames = namespace.copy()
        addToSelf(localNames, rectangle.size, origin, parentInArticle)
        val calculate: (ExpressionTreeNode) -> Double? = { expr ->
            calculatePosition(expr, rectangle, localNames)?.let(rounder)
        }
        val context = makeContext.invoke(namespace)
        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalMidY: Double? = null
        // Values already evaluated before a failure are kept
        try {
            val node = rectangle.positionSwitch?.firstOrNull { evaluateConditional(it.condition, context) }
            if (node != null) {
                conditionalX = node.x?.let(calculate)
                conditionalY = node.y?.let(calculate)
                conditionalMidY = node.midY?.let(calculate)?.minus(rectangle.size.height / 2.0)
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }
        // The item's own expressions take precedence over the conditional ones
        val x = rectangle.x?.let(calculate) ?: conditionalX ?: origin.x
        val y = rectangle.y?.let(calculate) ?: conditionalY ?: origin.y
        val midY = rectangle.midY?.let(calculate)?.minus(rectangle.size.height / 2) ?: conditionalMidY
        val layoutRect = LayoutRect.make(x, midY ?: y, rectangle.size)
        val positionedItem = PositionedItem(layoutRect, parentInArticle, rectangle, emptyList())
        val id = rectangle.id
        if (id != null) {
            namespace.set(id, positionedItem)
        }
        return positionedItem
    }

    /**
     * The bindings context is built from a copy taken before self is updated, so bindings see the
     * namespace as the caller left it. Self then receives this styling's origin, plus width and
     * height when they are fixed, in the shared namespace.
     */
    internal fun positionStyling(styling: DisplayItem.Styling, origin: LayoutPoint, parentInArticle: LayoutPoint, articleOrigin: LayoutPoint, isRoot: Boolean, maxHeights: Map<String, Double>, namespace: SplitNamespace): PositionedItem {
        val context = makeContext.invoke(namespace.copy())
        val bindings = Bindings.tryWithSpecBindings(styling.bindings, log, context)
        namespace.modifySelf { selfns ->
            selfns["x"] = origin.x
            selfns["y"] = origin.y
            styling.width?.let { selfns["width"] = it }
            styling.height?.let { selfns["height"] = it }
        }
        val positionedItem = bindings.run(namespace) { ns ->
            val calculate: (ExpressionTreeNode) -> Double? = { expr ->
                calculatePosition(expr, styling, ns)?.let(rounder)
            }
            val childOrigin = MutableLayoutPoint(styling.padding.left, styling.padding.top)
            // Switch conditions use the outer namespace, while the x and y values of the chosen
            // case are calculated in the bound namespace ns.
            val outerContext = makeContext.invoke(namespace)
            var conditionalX: Double? = null
            var conditionalY: Double? = null
            try {
                val node = styling.positionSwitch?.firstOrNull { evaluateConditional(it.condition, outerContext) }
                if (node != null) {
                    conditionalX = node.x?.let(calculate)
                    conditionalY = node.y?.let(calculate)
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }
            val x = styling.x?.let(calculate) ?: conditionalX ?: origin.x
            var y = styling.y?.let(calculate) ?: conditionalY ?: origin.y

            // Children see a copy of the current "self" as their "parent"
            val parent = (ns.get("self") as? EvaluationNamespaceWritable)?.copy()
            require(parent != null)
            val grandParent = ns.get("parent")
            if (grandParent != null) {
                parent.set("parent", grandParent)
            }
            ns.set("parent", parent)

            val children = ArrayList<PositionedItem>()
            var contentMaxX = 0.0
            var contentMaxY = 0.0
            for (child in styling.children) {
                var item = child
                // maxHeights is keyed by node id and filled by the squeeze step below. A limit is
                // applied only when it is smaller than the child's natural height.
                val maxHeight = item.nodeId?.let { maxHeights[it] }
                val nodeSize = item.nodeSize
                if (maxHeight != null && nodeSize != null && maxHeight < nodeSize.height) {
                    item = item.limitHeight(maxHeight)
                }
                // Children start at the top-left padding, relative to this styling. Their article
                // offset moves by this styling's x and y.
                val positioned = position(item, childOrigin, parentInArticle.moving(x, y), articleOrigin, false, maxHeights, ns)
                // Children stack downward: each one starts at the lowest bottom so far. With a top
                // padding of 8 and two unpositioned children of heights 20 and 30, they occupy
                // 8–28 and 28–58.
                childOrigin.y = max(childOrigin.y, positioned.frame.maxY)
                children.add(positioned)
                contentMaxY = max(contentMaxY, positioned.frame.maxY)
                contentMaxX = max(contentMaxX, positioned.frame.maxX)
            }
            // contentMaxY already includes the top padding, because children start below it. In
            // the example above, a bottom padding of 8 gives a contentHeight of 66.
            val contentHeight = styling.padding.bottom + contentMaxY
            val widthFromContent = styling.padding.right + contentMaxX
            // A width computed from content is published to self only when no fixed width exists,
            // so later expressions can use it.
            if (styling.width == null) {
                ns.modifySelf { selfns -> selfns["width"] = widthFromContent }
            }
            val height = styling.height
            val optionalCalculate: (ExpressionTreeNode) -> Double? = { expr ->
                optionalCalculatePosition(expr, styling, ns)?.let(rounder)
            }
            val maxY = styling.maxY?.let(optionalCalculate)
            if (maxY != null) {
                // maxY anchors the bottom edge. For example, maxY 300 with a content height of 66
                // gives y = 234.
                y = maxY - (height ?: contentHeight)
            }

            // Content too tall for a fixed height: limit the first squeezable child not yet limited and lay out again
            if (height != null && contentHeight > height) {
                // Takes the first id in squeezeOrder that has a positioned child and is not yet
                // limited. Each new pass adds one id to maxHeights, so the recursion ends once no
                // unlimited squeezable child remains.
                val squeezable = styling.squeezeOrder
                    .mapNotNull { id -> squeezableItem(id, children)?.let { id to it } }
                    .filter { maxHeights[it.first] == null }
                    .firstOrNull()
                if (squeezable != null) {
                    val nodeSize = squeezable.second.displayItem.nodeSize
                    if (nodeSize != null) {
                        val newMaxHeights = maxHeights.toMutableMap()
                        // The child is shrunk by exactly the overflow, but never below 0. With a
                        // fixed height of 100, a content height of 130 and a child of natural
                        // height 50, the limit becomes 20.
                        newMaxHeights[squeezable.first] = max(0.0, nodeSize.height - (contentHeight - height))
                        // The whole styling is laid out again from the original namespace, and
                        // that result becomes this call's result.
                        return@run positionStyling(styling, origin, parentInArticle, articleOrigin, isRoot, newMaxHeights, namespace)
                    }
                }
            }

            // Extra room up to the target height is shared among spacers, moving the items after each spacer down
            val minHeight = styling.minHeight?.let(calculate)
            // A fixed height wins over minHeight when choosing the height to fill.
            val targetHeight = height ?: minHeight
            if (targetHeight != null && targetHeight > contentHeight) {
                val extraHeight = targetHeight - contentHeight
                val spacerIndices = children
                    .mapIndexed { index, item -> index to item }
                    .filter { it.second.displayItem is DisplayItem.Spacer }
                    .map { it.first }
                if (spacerIndices.isNotEmpty()) {
                    // Each spacer shifts every child after it, so shifts accumulate. With 30 extra
                    // height and two spacers, children after the first spacer move down 15, and
                    // those after the second move down 30.
                    val extraPerSpacer = extraHeight / spacerIndices.size
                    for (spacerIndex in spacerIndices) {
                        for (i in spacerIndex + 1 until children.size) {
                            val item = children[i]
                            val frame = LayoutRect(item.frame.x, rounder(item.frame.y + extraPerSpacer), item.frame.width, item.frame.height)
                            children[i] = PositionedItem(frame, item.parentInArticle, item.displayItem, item.children)
                        }
                    }
                }
            }
            // A fixed width or height wins. Otherwise the size comes from the content plus the
            // right and bottom padding.
            val frame = LayoutRect(x, y, styling.width ?: widthFromContent, height ?: contentHeight)
            PositionedItem(frame, parentInArticle, styling, children)
        }
        val id = styling.id
        if (id != null) {
            namespace.set(id, positionedItem)
        }
        return positionedItem
    }

    /**
     * The frame and self use the text size grown by its padding, so expressions and midY centring
     * work on the padded box. Unlike images, the switch conditions here are evaluated against the
     * local copy.
     */
    private fun positionText(text: DisplayItem.Text, origin: LayoutPoint, parentInArticle: LayoutPoint, namespace: SplitNamespace): PositionedItem {
        val localNames = namespace.copy()
        val grownBy = text.size.grownBy(text.padding)
        addToSelf(localNames, grownBy, origin, parentInArticle)
        val calculate: (ExpressionTreeNode) -> Double? = { expr ->
            calculatePosition(expr, text, localNames)?.let(rounder)
        }
        val optionalCalculate: (ExpressionTreeNode) -> Double? = { expr ->
            optionalCalculatePosition(expr, text, localNames)?.let(rounder)
        }
        val context = makeContext.invoke(localNames)
        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalBaselineY: Double? = null
        var conditionalMidY: Double? = null
        // Values already evaluated before a failure are kept
        try {
            val node = text.positionSwitch?.firstOrNull { evaluateConditional(it.condition, context) }
            if (node != null) {
                conditionalX = node.x?.let(calculate)
                conditionalY = node.y?.let(calculate)
                // firstBaseline places the text's first baseline, so the rounded baseline offset
                // inside the text is subtracted. For example, a target of 120 with an offset that
                // rounds to 14 gives a top of 106.
                conditionalBaselineY = node.firstBaseline?.let(calculate)?.minus(rounder(text.textFirstBaseline))
                conditionalMidY = node.midY?.let(calculate)?.minus(grownBy.height / 2)
            }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }
        val x = text.x?.let(calculate) ?: conditionalX ?: origin.x
        // Only x must evaluate. y, baseline and midY failures are logged at debug level and fall
        // through to the next candidate.
        val y = text.y?.let(optionalCalculate) ?: conditionalY
        val baselineY = text.firstBaseline?.let(optionalCalculate)?.minus(rounder(text.textFirstBaseline)) ?: conditionalBaselineY
        val midY = text.midY?.let(optionalCalculate)?.minus(grownBy.height / 2) ?: conditionalMidY
        // Baseline placement wins over vertical centering, which wins over a plain y
        val layoutRect = LayoutRect.make(x, baselineY ?: midY ?: y ?: origin.y, grownBy)
        val positionedItem = PositionedItem(layoutRect, parentInArticle, text, emptyList())
        val id = text.id
        if (id != null) {
            namespace.set(id, positionedItem)
        }
        return positionedItem
    }

    /**
     * Items must arrive in layout order. Row breaks, carousel chaining and the "previous" list all
     * depend on the items already handled.
     */
    fun position(items: List<ColumnPositionedItem>): List<List<ListPositionedItem>> {
        // This single mutable point is both the origin and the article origin for each root item.
        // It is updated in place before each item is positioned.
        val currentXYForNewItems = screenLayouter.origin.toMutablePoint()
        val outputRows = mutableListOf<MutableList<ListPositionedItem>>()
        val fonts = Fonts.make(layoutSpec)
        // The standard names are built once and shared by every item. Only the self names are
        // created fresh for each item.
        val names = makeStandardNames(assetAccess, dateFormatters, fonts, log, layoutSpec, scaler, screenLayouter, typefaceMetrics)
        val currentRowMaxYValues = mutableListOf<Double>()
        // Each item's "previous" wrapper holds this same list, which grows by one entry per
        // handled item, so it exposes the self names of all earlier items.
        val previous = mutableListOf<MutableMap<String, Any?>>()

        for (columnItem in items) {
            // Builds the log context and the self names for each kind of item. Banner ads get no
            // log context fields and only root and previous in self.
            val (logContext, selfNames) = when (val sizedItem = columnItem.item) {
                is SizedItem.Article -> {
                    val context: Map<String, Any?> = mapOf(
                        "title" to (sizedItem.item.articleInfo.article.title ?: "(no title)"),
                        "guid" to sizedItem.item.articleId
                    )
                    val self = MutableMapNamespace(mutableMapOf<String, Any?>(
                        "root" to screenLayouter,
                        "article" to EvaluationNamespaceArticleWrapper(sizedItem.item.articleInfo.article),
                        "articleInfo" to sizedItem.item.articleInfo,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                        "previous" to EvaluationNamespaceCollectionWrapper(previous)
                    ))
                    context to mutableMapOf<String, Any?>("self" to self)
                }
                is SizedItem.Title -> {
                    val context: Map<String, Any?> = mapOf(
                        "title" to sizedItem.item.titleInfo.title,
                        "type" to sizedItem.item.titleInfo.type.toString()
                    )
                    val self = MutableMapNamespace(mutableMapOf<String, Any?>(
                        "root" to screenLayouter,
                        "titleInfo" to sizedItem.item.titleInfo,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                        "previous" to EvaluationNamespaceCollectionWrapper(previous)
                    ))
                    context to mutableMapOf<String, Any?>("self" to self)
                }
                is SizedItem.BannerAd -> {
                    val self = MutableMapNamespace(mutableMapOf<String, Any?>(
                        "root" to screenLayouter,
                        "previous" to EvaluationNamespaceCollectionWrapper(previous)
                    ))
                    emptyMap<String, Any?>() to mutableMapOf<String, Any?>("self" to self)
                }
            }
            log.addContext(logContext)
            addDisplayItems(columnItem.displayItem, selfNames)
            val namespace = SplitNamespace(MapNamespace(names), selfNames)
            try {
                if (columnItem.startsNewRow) {
                    // A new row starts at the lowest bottom of the row before it. For example,
                    // bottoms of 200 and 260 give y = 260; with no earlier row, it starts at the
                    // layouter's origin y.
                    currentXYForNewItems.y = currentRowMaxYValues.maxOrNull() ?: screenLayouter.origin.y
                    currentRowMaxYValues.clear()
                }
                if (columnItem.isInsideCarousel) {
                    // In a carousel the first item of a group starts at column 0. Each later item
                    // starts at the right edge of the last item in the last row.
                    if (columnItem.isFirstInGroup) {
                        currentXYForNewItems.x = screenLayouter.originX(0)
                    } else {
                        val rowsLastItem = outputRows.lastOrNull()?.lastOrNull()
                        if (rowsLastItem == null) {
                            log.error("isFirstInGroup was false but no previous positioned article found")
                            if (RAssert.hardAssertionsEnabled) {
                                throw AssertionError("Assertion failure!")
                            }
                            Log.error { "isFirstInGroup was false but no previous positioned article found" }
                            DebugUtils.printStackTrace(2)
                            // Skipping still runs the finally block, so this item still gets an
                            // entry in previous and its log context is popped.
                            continue
                        }
                        currentXYForNewItems.x = rowsLastItem.positionedItem.frame.maxX
                    }
                } else {
                    currentXYForNewItems.x = screenLayouter.originX(columnItem.column)
                }
                // Each root item starts with a zero parent offset and no height limits.
                val positionedItem = position(columnItem.displayItem, currentXYForNewItems, LayoutPoint.zero, currentXYForNewItems, true, emptyMap(), namespace)
                val listItem = when (val sizedItem = columnItem.item) {
                    is SizedItem.Article -> ListPositionedItem.Article(PositionedArticle(sizedItem.item, positionedItem, columnItem.startsNewRow))
                    is SizedItem.Title -> ListPositionedItem.SectionTitle(PositionedSectionTitle(sizedItem.item, positionedItem))
                    is SizedItem.BannerAd -> ListPositionedItem.BannerAd(PositionedBannerAd(sizedItem.item, positionedItem))
                }
                if (columnItem.startsNewRow) {
                    outputRows.add(mutableListOf(listItem))
                } else {
                    outputRows.lastOrNull()?.add(listItem)
                }
                // Records this item's bottom, which decides where the next row starts.
                currentRowMaxYValues.add(positionedItem.frame.maxY)
            } finally {
                // Runs for every item, including failed or skipped ones. It stores a shallow copy
                // of the self names, taken after positioning, for use by later items.
                previous.add(selfNames.toMutableMap())
                log.popContext()
            }
        }
        return (outputRows)
    }
}
