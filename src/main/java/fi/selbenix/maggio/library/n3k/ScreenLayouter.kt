/*
 * Chooses a view's screen layout and makes its column geometry readable to layout expressions. The
 * companion's make evaluates each spec screen layout's conditional against the view's width,
 * height, scale and text scale. It then derives the column width from the sides, separator and
 * column count, and the first layout that fits becomes a ScreenLayouter. That instance keeps a
 * context overlaid with the layout's bindings, which smallGroupItemReordering uses for its
 * conditionals. Its name lookups answer the fixed geometry names first and fall back to the
 * bindings.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.roundToLong

/**
 * The screen layout chosen for a view: its columns and their places. Expressions read it as
 * `self.root` (width, height, columnWidth, numberOfColumns, separator, sides, top, scale, textScale
 * and the screen layout's bindings).
 */
internal class ScreenLayouter(
    val viewInfo: ViewInfo,
    val textScale: Double,
    val numberOfColumns: Int,
    val columns: Columns,
    val top: Double,
    val bindings: Bindings,
    private val layoutSpec: LayoutSpecification,
    private val context: EvaluationContext,
) : EvaluationNamespace {

    val origin: LayoutPoint
        get() = LayoutRect.point(columns.sides, top)

    /**
     * Left edge of the column with index [column], counted from 0: the side margin plus one column
     * width and one separator for each earlier column. With sides 16, width 100 and separator 8,
     * column 2 starts at 16 + 2 * 108 = 232.
     */
    fun originX(column: Int): Double = columns.sides + column * (columns.width + columns.separator)

    /** Width of an item spanning [columnSpan] columns, the separators between them included. */
    fun width(columnSpan: Int): Double = columnSpan * columns.width + (columnSpan - 1) * columns.separator

    /** Rounds to whole device pixels. */
    fun makeRounder(): (Double) -> Double {
        val scale = viewInfo.scale
        // Converts to device pixels, rounds to the nearest whole pixel and converts back. With
        // scale 2.0, the value 10.3 becomes 20.6, rounds to 21 and returns 10.5.
        return { value -> (value * scale).roundToLong() / scale }
    }

    /** The rule of the first reordering whose conditional holds; throws if a conditional fails. */
    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() = layoutSpec.layoutModifiers.smallGroupItemReordering.firstOrNull { reordering ->
            reordering.conditional?.let { evaluateConditional(it, context) } ?: true
        }?.rule

    /**
     * The fixed names win over bindings of the same name, and an unknown name gives null.
     */
    override fun get(name: String): Any? = when (name) {
        "width" -> viewInfo.rect.width
        "height" -> viewInfo.rect.height
        "columnWidth" -> columns.width
        "numberOfColumns" -> numberOfColumns
        "separator" -> columns.separator
        "sides" -> columns.sides
        "top" -> top
        "scale" -> viewInfo.scale
        "textScale" -> textScale
        else -> bindings.values[name]
    }

    companion object {
        /**
         * Takes the first screen layout whose conditional holds for the view (names width, height,
         * scale and textScale) and whose columns fit; null when none does.
         */
        fun make(
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            viewInfo: ViewInfo,
            textScale: Double,
            typefaceMetrics: TypefaceMetrics,
        ): ScreenLayouter? {
            // On the right of the plus, the view names replace any standard function of the same
            // name.
            val viewNames = makeStandardFunctionsMap() + mapOf(
                "width" to viewInfo.rect.width,
                "height" to viewInfo.rect.height,
                "scale" to viewInfo.scale,
                "textScale" to textScale,
            )
            val context = DefaultContext(
                assetAccess, dateFormatters, Fonts.make(layoutSpec), ValueScaler(viewInfo.scale, textScale),
                MapNamespace(viewNames), typefaceMetrics
            )
            for (screenLayout in layoutSpec.screenLayouts) {
                try {
                    // Only an explicit false skips the layout; a missing conditional counts as
                    // holding.
                    if (screenLayout.conditional?.let { evaluateConditional(it, context) } == false) {
                        continue
                    }
                    // A layout whose columns don't fit gives null, and the loop moves on to the
                    // next one.
                    return make(screenLayout, layoutSpec, log, viewInfo, textScale, context) ?: continue
                } catch (e: Exception) {
                    // An exception from the conditional or the column expressions is logged, and
                    // the next screen layout is tried.
                    log.warn("Error evaluating screen layout", e, mapOf("screenLayout" to screenLayout))
                }
            }
            return null
        }

        private fun make(
            screenLayout: ScreenLayout,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            viewInfo: ViewInfo,
            textScale: Double,
            context: EvaluationContext,
        ): ScreenLayouter? {
            // A missing expression counts as 0.0; a failing one throws up to the caller's try.
            fun value(node: ExpressionTreeNode?): Double = node?.let { requireEvaluate(it, context).forceAsDouble() } ?: 0.0
            val numberOfColumns = screenLayout.columns
            val sides = value(screenLayout.sides)
            val separator = value(screenLayout.separator)
            // The width left after both side margins and the separators between columns, shared
            // equally. For width 360, sides 16, separator 8 and three columns: (360 - 32 - 16) / 3
            // = 104.
            val columnWidth = (viewInfo.rect.width - 2 * sides - (numberOfColumns - 1) * separator) / numberOfColumns
            // The check comes after the division. With zero columns the Double division gives an
            // infinite or NaN width, and the column-count test rejects it before it is used.
            if (numberOfColumns < 1 || columnWidth <= 0.0) {
                return null
            }
            val bindings = Bindings.tryWithSpecBindings(screenLayout.bindings, log, context)
            // Expressions evaluated through the layouter see the bindings as names on top of the
            // view names.
            val layouterContext = context.withOverlayNamespace(MapNamespace(bindings.values))
            return ScreenLayouter(
                viewInfo, textScale, numberOfColumns, Columns(columnWidth, separator, sides), value(screenLayout.top),
                bindings, layoutSpec, layouterContext
            )
        }
    }
}
