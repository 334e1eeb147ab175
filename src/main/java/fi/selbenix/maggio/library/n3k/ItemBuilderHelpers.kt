/*
 * Adapters that bind an evaluation context or an item into a function value, and selectors that
 * turn one evaluated image value into an ImageSelectionInfo.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import java.net.MalformedURLException
import java.net.URL

// Small pieces the item builders (TextItemLambda, StylingItemLambda, ThrowingImageItem,
// ThrowingRectangleItem) use, joined to the lambda classes that do the work.

internal typealias ThrowingStylingItemBlock = StylingItemLambda
internal typealias StylingItemConverter = ThrowingStylingItemRounded
internal typealias StylingItemValue = ThrowingStylingItemValue

/**
 * All three evaluators are the same; each captures the context, so a builder can evaluate a node
 * with a single argument.
 */
internal fun TextItemEvaluator(context: EvaluationContext): (ExpressionTreeNode) -> Any? = { evaluate(it, context) }
internal fun ImageEvaluator(context: EvaluationContext): (ExpressionTreeNode) -> Any? = { evaluate(it, context) }
internal fun RectangleEvaluator(context: EvaluationContext): (ExpressionTreeNode) -> Any? = { evaluate(it, context) }

internal class TextItemConverter(private val item: TextItemLambda) {
    /**
     * A null value fails as BadType; any other value goes through forceAsDouble.
     */
    fun toDouble(value: Any?): Double = value?.forceAsDouble() ?: throw EvaluationError.BadType("Double or Int", "null")
}

/**
 * Converts the value to a double first, then passes it through the item's calculator rounder.
 */
internal fun ImageRoundedValue(item: ThrowingImageItem): (Any) -> Double = { item.calculator.rounder(it.forceAsDouble()) }
internal fun RectangleRoundedValue(item: ThrowingRectangleItem): (Any) -> Double = { item.calculator.rounder(it.forceAsDouble()) }

/**
 * Builds the self-editing function from the item's available height and width, passed in that
 * order.
 */
internal fun ImageSelfModifier(item: ThrowingImageItem): (MutableMap<String, Any?>) -> Unit =
    ImageItemNamespaceLambda(item.availableHeight, item.availableWidth)

/**
 * Each selector accepts exactly one input type and gives null for any other, so a caller can try
 * them in turn until one matches.
 */
internal fun UrlSelection(value: Any?): ImageSelectionInfo? = (value as? URL)?.let(ImageItemUrlLambda)

/**
 * A string that is not a well-formed URL gives null instead of throwing, e.g. a bare name with no
 * scheme.
 */
internal fun StringSelection(value: Any?): ImageSelectionInfo? = (value as? String)?.let {
    try {
        ImageItemUrlLambda(URL(it))
    } catch (e: MalformedURLException) {
        null
    }
}

internal fun DrawableSelection(value: Any?): ImageSelectionInfo? = (value as? Drawable)?.let(ImageItemDrawableLambda)

/**
 * Unwraps the drawable that EvaluationNamespaceAssetImageLoader wraps for asset-pack images.
 */
internal fun DrawableWrapperSelection(value: Any?): ImageSelectionInfo? =
    (value as? EvaluationNamespaceDrawableWrapper)?.drawable?.let(ImageItemDrawableLambda)
