/*
 * Turns a text node into a measured text display item. After the includeIf check, the source and
 * text style are evaluated and the source becomes a string, either directly or through a date,
 * article or number formatter. The width comes from an explicit width, a max width or the
 * available width less padding. A StaticLayout built with the style's paint gives the height, and
 * the item is stored in the namespace under its id. A missing style, text value or format result
 * logs a warning and yields null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.Layout.Alignment
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.AlignmentSpan

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextSide
import fi.selbenix.common.appconfig.n3k.TextStyle

import java.util.Date

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

internal class TextItemLambda(
    private val calculator: SizeCalculator,
    private val node: TextNode,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
) : (EvaluationContext) -> DisplayItem.Text? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Text? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        val textItemEvaluator = TextItemEvaluator(evaluationContext)
        val textItemConverter = TextItemConverter(this)

        val sourceValue = textItemEvaluator(node.source)
        val textStyleValue = textItemEvaluator(node.textStyle)

        if (textStyleValue == null) {
            calculator.log.warn("No text style found", null, mapOf("expression" to node.textStyle))

            return null
        }

        // Three shapes are accepted: a namespace wrapper already holding a display style, a spec
        // TextStyle converted here with the calculator's typeface metrics, or a ready
        // DisplayTextStyle; anything else ends in the warning below.
        val textStyle = (textStyleValue as? EvaluationNamespaceTextStyleWrapper)?.textStyle
            ?: (textStyleValue as? TextStyle)?.let { textStyle ->
                DisplayTextStyle.make(
                    specTextStyle = textStyle,
                    log = calculator.log,
                    typefaceMetrics = calculator.typefaceMetrics,
                    context = evaluationContext
                )
            }
            ?: (textStyleValue as? DisplayTextStyle)

        if (textStyle == null) {
            calculator.log.warn(
                "Text style expression resulted in unrecognized type",
                null,
                mapOf(
                    "expression" to node.textStyle,
                    "value" to textStyleValue
                )
            )

            return null
        }

        // Rounded before use, so the width subtractions below work on the same values the item
        // reports as padding.
        val roundedEdgeInsets = node.padding?.let { padding ->
            calculator.edgeInsets(elementPadding = padding, namespace = namespace)
        }?.rounded(calculator.rounder) ?: EdgeInsets.zero

        // The return null statements inside this let leave invoke itself, because let is inline;
        // the whole item is dropped, not just the format.
        val formatValue: String? = node.format.let { format ->
            if (format == null) {
                // Without a format only a String source is used; a number or date source gives
                // null here and fails at the check below.
                return@let sourceValue as? String
            }

            var resolved: String? = null

            // A date source goes through formatDate with the format as its expression; a null
            // result drops the item.
            if (sourceValue is Date) {
                resolved = calculator.formatDate(date = sourceValue, dateExpression = format, namespace = namespace)

                if (resolved == null) {
                    calculator.log.warn("Failed to format date", null, mapOf("date" to sourceValue, "format" to format))

                    return null
                }
            }

            if (sourceValue is EvaluationNamespaceArticleWrapper) {
                resolved = calculator.formatText(article = sourceValue.article, textExpression = format, namespace = namespace)

                if (resolved == null) {
                    calculator.log.warn("Failed to format text", null, mapOf("article" to sourceValue.article, "format" to format))

                    return null
                }
            }

            // A Long is formatted by the number formatter alone; the format expression is not
            // applied to it.
            if (resolved == null && sourceValue is Long) {
                resolved = calculator.numberFormatter.format(sourceValue)
            }

            // Reached for any other source type, including null, when a format is set.
            if (resolved == null) {
                calculator.log.warn("Unsupported format source value type", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))

                return null
            }

            return@let resolved
        }

        if (formatValue == null) {
            calculator.log.warn("No text value found", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))

            return null
        }

        val backgroundColor = node.backgroundColor?.let(textItemEvaluator::invoke)?.let(calculator::color)

        // Max width goes through requireEvaluate and is not reduced by padding, while the explicit
        // width below is.
        var maxWidth: Double? = node.maxWidth?.let { maxWidthNode ->
            textItemConverter.toDouble(
                calculator.requireEvaluate(
                    node = maxWidthNode, parentNode = node, keyName = TextNode::maxWidth.name, namespace = namespace
                )
            )
        }

        val explicitWidth = node.width?.let(textItemEvaluator::invoke)?.let(textItemConverter::toDouble)?.minus(roundedEdgeInsets.width)
        // Line spacing defaults to 0 and is converted with dpToPixels, while the multiplier
        // defaults to 1.0 and is used as is.
        val spacing = textStyle.lineSpacing?.let(textItemEvaluator::invoke)?.let(textItemConverter::toDouble)?.let(calculator.scaler::dpToPixels) ?: 0.0
        val lineHeightMultiplier = textStyle.lineHeightMultiplier?.let(textItemEvaluator::invoke)?.let { forceAsDouble(it) } ?: 1.0
        // An explicit width, already net of padding, overrides max width; with neither, the
        // available width is used, e.g. available 320.7 and padding width 16.2 give floor(320.7) -
        // ceil(16.2) = 320 - 17 = 303.
        maxWidth = explicitWidth ?: maxWidth
        val measuredWidth = maxWidth ?: (floor(availableWidth) - ceil(roundedEdgeInsets.width))

        val spannable = SpannableString(formatValue)
        // Justified text is laid out as left aligned. The span covers the whole string and travels
        // only on the returned attributedText; the measuring layout below is built from the plain
        // string.
        val alignment = when (textStyle.alignment) {
            TextAlignment.LEFT -> Alignment.ALIGN_NORMAL
            TextAlignment.CENTER -> Alignment.ALIGN_CENTER
            TextAlignment.RIGHT -> Alignment.ALIGN_OPPOSITE
            TextAlignment.JUSTIFIED -> Alignment.ALIGN_NORMAL
        }
        spannable.setSpan(AlignmentSpan.Standard(alignment), 0, spannable.length, Spannable.SPAN_POINT_MARK_MASK)

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.typeface = textStyle.font.fontDescriptor.typeface
        textPaint.textSize = calculator.scaler.scaleTextSizeToPixels(textStyle.font.fontDescriptor.size).toFloat()
        textPaint.letterSpacing = 0f

        var layout: Layout
        // Both branches use the same width, multiplier, extra spacing and include-pad setting.
        // Only API 23 and up sets break strategy, hyphenation and text direction, and only there
        // is alignment left at the builder default.
        val inSdkRange = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if (inSdkRange) {
            // The layout width is measuredWidth converted with dpToPixels and truncated by toInt,
            // so a converted 909.6 becomes 909.
            val builder = StaticLayout
                .Builder.obtain(formatValue, 0, formatValue.length, textPaint, calculator.scaler.dpToPixels(measuredWidth).toInt())
                .setLineSpacing(spacing.toFloat(), lineHeightMultiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setMaxLines(Int.MAX_VALUE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setUseLineSpacingFromFallbacks(true)
            }

            layout = builder.build()
        } else {
            // The old constructor takes the multiplier before the extra spacing, the reverse of
            // setLineSpacing, and takes its alignment from the style's side.
            @Suppress("DEPRECATION")
            layout = StaticLayout(
                formatValue,
                textPaint,
                calculator.scaler.dpToPixels(measuredWidth).toInt(),
                when (textStyle.alignment.side) {
                    TextSide.LEFT -> Alignment.ALIGN_NORMAL
                    TextSide.RIGHT -> Alignment.ALIGN_OPPOSITE
                    TextSide.CENTER -> Alignment.ALIGN_CENTER
                },
                lineHeightMultiplier.toFloat(),
                spacing.toFloat(),
                true
            )
        }

        val dynamicHeight = layout.height
        // An explicit height is used as evaluated; otherwise the layout height in pixels goes
        // through scalePixels and the rounder.
        val finalHeight = node.height?.let(textItemEvaluator::invoke)?.let(textItemConverter::toDouble) ?: dynamicHeight.let(calculator.scaler::scalePixels).let(calculator.rounder).toDouble()

        val actualWidth = if (explicitWidth != null) {
            explicitWidth
        } else {
            // One pixel is added to the unwrapped desired width before scaling.
            calculator.scaler.scalePixels(StaticLayout.getDesiredWidth(formatValue, textPaint) + 1)
        }

        // Taking the minimum keeps the item no wider than the layout: a short string reports its
        // own width, while text that wraps is capped at the layout width.
        val finalWidth = calculator.rounder(min(actualWidth, calculator.scaler.scalePixels(layout.width))).toDouble()

        return DisplayItem.Text(
            backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
            id = node.id,
            firstBaseline = node.firstBaseline,
            font = textStyle.font.fontDescriptor,
            color = textStyle.color,
            lineHeightMultiplier = lineHeightMultiplier,
            lineSpacing = spacing,
            midY = node.midY,
            padding = roundedEdgeInsets,
            positionSwitch = node.positionSwitch,
            size = Size(finalWidth, finalHeight),
            tapTarget = node.tapTarget?.let(textItemEvaluator::invoke),
            text = formatValue,
            attributedText = spannable,
            ascent = -textStyle.font.metrics.ascent.toDouble(),
            descent = finalHeight - textStyle.font.metrics.descent.toDouble(),
            positionX = node.x,
            positionY = node.y
        ).also {
            // Items with an id are stored in the namespace under that id after construction.
            it.id?.let { id ->
                namespace[id] = it
            }
        }
    }
}
