/*
 * Turns feed items into sized display items for the chosen screen layout. For each item,
 * displayItems builds a mutable `self` namespace holding the root layouter, asset images and the
 * article or title data, and layers it over shared standard names. It asks LayoutSelector for a
 * layout and hands a chosen one to sizedItem, which fixes the column span and available width. The
 * styling content then reaches displayItem again for each of its nodes, where the node is
 * dispatched by its type. Every evaluation builds a fresh context over the namespace it is given.
 * The helpers log failures: requireEvaluate rethrows, the others give null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.ContentNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.Gradient
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.Padding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.SpacerNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ColorValue
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import java.text.NumberFormat
import java.util.Date

/**
 * Picks each feed item's layout and builds its display items (sizes, measured texts, chosen
 * images) from the layout's nodes. An item whose layout fails is logged and left out.
 */
internal class SizeCalculator(
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val clock: Clock,
    val dateFormatters: DateFormatters,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
) {
    /**
     * Shared by the item builders, so sizes land on whole device pixels of the view's scale.
     */
    val rounder: (Double) -> Double = screenLayouter.makeRounder()
    /**
     * Integer formatting in the locale that the locale holder reports when this calculator is
     * built.
     */
    val numberFormatter: NumberFormat = NumberFormat.getIntegerInstance(LocaleContextHolder.INSTANCE.localeContext.locale)
    private val fonts = Fonts.make(layoutSpec)
    /**
     * Built on first use and then shared by the constants namespace of every item.
     */
    private val names: Map<String, Any> by lazy {
        makeStandardNames(assetAccess, dateFormatters, fonts, log, layoutSpec, scaler, screenLayouter, typefaceMetrics)
    }

    /**
     * Each call wraps the given namespace, so names written into an item's `self` are seen by
     * later evaluations of that item.
     */
    private fun makeContext(namespace: EvaluationNamespace): EvaluationContext =
        DefaultContext(assetAccess, dateFormatters, fonts, scaler, namespace, typefaceMetrics)

    fun displayItems(items: List<ItemInfo>, mods: StylingLayoutModifiers): List<SizedItem> {
        // One selector per call. It receives makeContext, so layout conditionals are evaluated in
        // each item's own namespace.
        val layoutSelector = LayoutSelector(layoutSpec, log, ::makeContext, screenLayouter)
        val constants = MapNamespace(names)
        // Items whose layout is ignored, missing or failing are dropped, so the result can be
        // shorter than [items].
        return items.mapNotNull { info ->
            val self = MutableMapNamespace(mutableMapOf(
                "root" to screenLayouter,
                "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
            ))
            // Article items also get the formatted date and the current time from the clock;
            // titles and banner ads only expose their info as `titleInfo`.
            when (info) {
                is ItemInfo.Article -> {
                    self["article"] = EvaluationNamespaceArticleWrapper(info.info.article)
                    self["articleInfo"] = info.info
                    self["formattedDate"] = articleDateFormatter.formatDate(info.info.article)
                    self["now"] = Date(clock.currentTimeMillis())
                }
                is ItemInfo.Title -> self["titleInfo"] = info.info
                is ItemInfo.BannerAd -> self["titleInfo"] = info.info
            }
            // The standard names sit below `self`, which is reachable only under that one name.
            val namespace = SplitNamespace(constants, mapOf("self" to self))
            when (val selected = layoutSelector.layout(info, namespace)) {
                // Ignore drops the item silently; NotFound drops it with a warning.
                SelectedLayout.Ignore -> null
                SelectedLayout.NotFound -> {
                    log.warn("No layout found for item", null, mapOf("item" to info))
                    null
                }
                is SelectedLayout.Layout -> sizedItem(info, selected, mods, namespace, self)
            }
        }
    }

    private fun sizedItem(
        info: ItemInfo,
        selected: SelectedLayout.Layout,
        mods: StylingLayoutModifiers,
        namespace: SplitNamespace,
        self: MutableMapNamespace,
    ): SizedItem? {
        try {
            val layout = selected.itemLayout
            // The evaluated span is truncated to Int and clamped to 1..numberOfColumns. With four
            // columns a span of 5.7 becomes 4, and a layout with no span gets 1.
            val columnSpan = (layout.columnSpan?.let { requireEvaluate(it, makeContext(namespace)).forceAsDouble().toInt() } ?: 1)
                .coerceIn(1, screenLayouter.numberOfColumns)
            val availableWidth = screenLayouter.width(columnSpan)
            // Written before the content is built, so the content's expressions can read
            // self.availableWidth.
            self["availableWidth"] = availableWidth
            // Only articles can have a forced height, which is looked up in the modifiers by the
            // article's uuid.
            val forceHeight = (info as? ItemInfo.Article)?.let { mods.forcedHeight(it.info.article.uuid()) }
            // If the content gives no display item, the whole feed item is dropped.
            val displayItem = StylingItemLambda(this, layout.content, namespace, forceHeight, availableWidth, info, columnSpan, mods)
                .invoke(makeContext(namespace)) ?: return null
            return when (info) {
                is ItemInfo.Article -> SizedItem.Article(ArticleItem(info.info, info.info.article.uuid(), displayItem))
                is ItemInfo.Title -> SizedItem.Title(TitleItem(info.info, displayItem))
                is ItemInfo.BannerAd -> SizedItem.BannerAd(BannerAdItem(info.info, displayItem))
            }
        } catch (e: Exception) {
            // Any exception while building the item is logged as an error and the item is left
            // out, so one broken layout doesn't stop the other items.
            log.error("Failed to build item", e, mapOf("item" to info))
            return null
        }
    }

    /** The display items of one node; a node that fails is logged and gives none. */
    fun displayItem(
        node: ContentNode,
        info: ItemInfo?,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {
        val context = makeContext(namespace)
        return try {
            // Dispatches on the node type. A ForEach node without item info gives no item, and so
            // does a Spacer whose includeIf doesn't hold.
            val item: DisplayItem? = when (node) {
                is StylingContentNode -> StylingItemLambda(this, node, namespace, null, availableWidth, info, columnSpan, layoutModifiers)(context)
                is TextNode -> TextItemLambda(this, node, namespace, availableWidth)(context)
                is ImageNode -> ThrowingImageItem(this, node, namespace, availableHeight, availableWidth, info, layoutModifiers)(context)
                is RectangleNode -> ThrowingRectangleItem(this, node, namespace, availableWidth)(context)
                is ForEachNode -> info?.let { ThrowingForEachItemLambda(this, node, it, namespace, availableWidth, columnSpan, layoutModifiers)(context) }
                is SpacerNode -> if (evaluateIncludeIf(node.includeIf, log, context)) DisplayItem.Spacer else null
            }
            // Wraps the zero-or-one item as a list.
            listOfNotNull(item)
        } catch (e: Exception) {
            log.warn("Failed to build display item", e, mapOf("node" to node))
            emptyList()
        }
    }

    /** Colour variants from colour variants, a spec colour, "#RRGGBB" or a colour int. */
    fun color(value: Any): DisplayColorVariants? = when (value) {
        is DisplayColorVariants -> value
        is ColorVariants -> DisplayColorVariants.specColors(value)
        is String -> if (value.startsWith("#")) DisplayColorVariants.single(ColorValue(value).asColorInt) else null
        is Int -> DisplayColorVariants.single(value)
        else -> null
    }

    /**
     * Each padding side is evaluated with the padding logged as its parent. A missing side is 0.0,
     * and a failing side throws.
     */
    fun edgeInsets(elementPadding: Padding, namespace: SplitNamespace): EdgeInsets {
        fun side(node: ExpressionTreeNode?, name: String) =
            node?.let { requireEvaluate(it, elementPadding, "padding.$name", namespace).forceAsDouble() } ?: 0.0
        return EdgeInsets(
            side(elementPadding.left, "left"),
            side(elementPadding.top, "top"),
            side(elementPadding.right, "right"),
            side(elementPadding.bottom, "bottom"),
        )
    }

    /** The date in the date format the expression names; null (logged) when it can't be formatted. */
    fun formatDate(date: Date, dateExpression: ExpressionTreeNode, namespace: SplitNamespace): String? = try {
        // The expression must give the name of a date format as a String; any other result gives
        // null.
        val reference = requireEvaluate(dateExpression, makeContext(namespace)) as? String
        // Whether the date is date-only is passed to the formatter along with the format name.
        reference?.let { dateFormatters.formatDate(date, date.isDateOnly(), it, makeContext(namespace)) }
    } catch (e: Exception) {
        log.warn("Failed to format date", e, mapOf("format" to dateExpression))
        null
    }

    /** The text expression evaluated with the article as `article`. */
    fun formatText(article: NewsArticle, textExpression: ExpressionTreeNode, namespace: SplitNamespace): String? = try {
        // The article overlay shadows any `article` name already present in the namespace.
        val context = makeContext(namespace).withOverlayNamespace(MapNamespace(mapOf("article" to EvaluationNamespaceArticleWrapper(article))))
        evaluate(textExpression, context) as? String
    } catch (e: Exception) {
        log.warn("Failed to format text", e, mapOf("format" to textExpression))
        null
    }

    /**
     * Logs the failure at debug level with the key and the parent node, then rethrows it so the
     * caller's handler decides what to do.
     */
    fun requireEvaluate(node: ExpressionTreeNode, parentNode: Any, keyName: String, namespace: SplitNamespace): Any = try {
        requireEvaluate(node, makeContext(namespace))
    } catch (e: Exception) {
        log.debug("Failed to evaluate $keyName", e, mapOf("node" to parentNode))
        throw e
    }

    /**
     * Unlike requireEvaluate, a missing node or a failed evaluation gives null instead of
     * throwing.
     */
    fun optionalEvaluate(node: ExpressionTreeNode?, parentNode: Any, keyName: String, namespace: SplitNamespace): Any? = try {
        node?.let { evaluate(it, makeContext(namespace)) }
    } catch (e: Exception) {
        log.debug("Failed to evaluate optional $keyName", e, mapOf("node" to parentNode))
        null
    }

    fun displayGradient(gradient: Gradient, namespace: SplitNamespace): DisplayGradient? {
        // The non-local return makes the whole gradient null as soon as a stop lacks a colour or
        // its value isn't a colour; a colour expression that fails throws instead.
        val colors = gradient.stops.map { stop ->
            stop.color?.let { color(requireEvaluate(it, gradient, "gradient.color", namespace)) } ?: return null
        }
        // Stop locations are taken as given, in the same order as the colours.
        return DisplayGradient(
            LayoutPoint.fromGradientPoint(gradient.startPoint),
            LayoutPoint.fromGradientPoint(gradient.endPoint),
            DisplayGradientType.fromGradientKind(gradient.kind),
            colors,
            gradient.stops.map { it.location },
        )
    }

    companion object {
        /**
         * Passes its arguments unchanged to the constructor.
         */
        fun make(
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            clock: Clock,
            dateFormatters: DateFormatters,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
        ): SizeCalculator = SizeCalculator(
            articleDateFormatter, assetAccess, clock, dateFormatters, layoutSpec, log, scaler, screenLayouter, typefaceMetrics, viewInfo
        )
    }
}
