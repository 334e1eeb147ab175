/*
 * Builds a rectangle display item from a rectangle node, or returns null when the node's includeIf
 * evaluates to false. A gradient, when present, replaces the background color, and the color
 * defaults to clear. Width falls back to the available width, while height is always required. The
 * item is stored in the namespace under its id, if it has one.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.RectangleNode

internal class ThrowingRectangleItem(
    val calculator: SizeCalculator,
    private val node: RectangleNode,
    private val namespace: SplitNamespace,
    private val availableWidth: Double
) : (EvaluationContext) -> DisplayItem.Rectangle? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Rectangle? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }
        val evaluator = RectangleEvaluator(evaluationContext)
        val backgroundColor = node.backgroundColor?.let { evaluator(it) }
        val color = backgroundColor?.let { calculator.color(it) }

        val gradient = node.gradient?.let {
            calculator.displayGradient(it, namespace)
        }

        // The color is still evaluated when a gradient exists, but it is discarded.
        val background = if (gradient != null) {
            DisplayItem.Rectangle.Background.Gradient(gradient)
        } else {
            DisplayItem.Rectangle.Background.Color(color ?: DisplayColorVariants.clear)
        }

        val roundedValue = RectangleRoundedValue(this)
        val width = node.width?.let {
            // requireEvaluate is used here, unlike the optional image width, because a width
            // expression that is present must produce a value.
            roundedValue(calculator.requireEvaluate(it, node, "width", namespace))
        } ?: availableWidth
        val height = roundedValue(calculator.requireEvaluate(node.height, node, "height", namespace))
        return DisplayItem.Rectangle(
            background = background,
            id = node.id,
            midY = node.midY,
            positionSwitch = node.positionSwitch,
            size = Size(width, height),
            tapTarget = node.tapTarget?.let { evaluator(it) },
            x = node.x,
            y = node.y
        ).also {
            val id = it.id
            if (id != null) {
                namespace[id] = it
            }
        }
    }

}
