/*
 * Builds a DisplayTextStyle from a text style spec by resolving its color, evaluating its size to
 * a number, looking up a font descriptor and pairing that descriptor with typeface metrics. The
 * TextStyle overload evaluates expression styles first and then hands TextStyleValue results to
 * the other overload. That overload does the resolution inside a logging context that is popped on
 * every exit. A missing piece or a thrown exception gives null with a warning rather than a
 * partial style.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import fi.selbenix.common.appconfig.n3k.ColorVariantsOrReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/** Text style with its colors replaced with display colors and the size replaced with a MeasuredFontDescriptor. */
internal data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants,
) {

    companion object {
        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext
        ): DisplayTextStyle? {
            // Pushes the style as log context so the warnings below carry it. The finally block
            // pops it on every path out, including the early returns.
            log.addContextKey("textStyleValue", textStyleValue)

            try {
                // Inline color variants win. A reference is looked up in the evaluation namespace
                // only when they are absent, and only if it is non-empty. A namespace value that
                // is not DisplayColorVariants counts as no color.
                val color = textStyleValue.color.asValue?.variants?.let { DisplayColorVariants.specColors(it) }
                    ?: (textStyleValue.color.asRef?.reference?.takeIf { it.isNotEmpty() }
                        ?.let { ref ->
                            context.namespace.value(ref) as? DisplayColorVariants
                        })

                if (color == null) {
                    log.warn("Didn't find color in text style")
                    return null
                }

                // A size expression that evaluates to null stops construction here, before any
                // font lookup is attempted.
                val size = evaluate(textStyleValue.size, context)?.forceAsDouble()

                if (size == null) {
                    log.warn("Didn't find valid size in text style")
                    return null
                }

                // The descriptor is built from the whole style plus the evaluated size, because
                // the spec size may be an expression rather than a number.
                val descriptor = context.fonts.fontDescriptor(textStyleValue, size)

                if (descriptor == null) {
                    log.warn("Could not create font descriptor from text style")
                    return null
                }

                return DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    font = MeasuredFontDescriptor(
                        descriptor,
                        typefaceMetrics.metricsForFontDescriptor(descriptor)
                    ),
                    lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                    lineSpacing = textStyleValue.lineSpacing,
                    color = color,
                )
            } catch (e: Exception) {
                // Exceptions from evaluation or font lookup are logged and turned into null
                // instead of propagating to the caller.
                log.warn("Caught an exception trying to create a DisplayTextStyle", e)
                return null
            } finally {
                log.popContext()
            }
        }

        fun make(specTextStyle: TextStyle, log: StylingLog, typefaceMetrics: TypefaceMetrics, context: EvaluationContext): DisplayTextStyle? {

            return when (specTextStyle) {
                is TextStyle.Expression -> {
                    // An expression may already yield a finished DisplayTextStyle, which is
                    // returned as is without re-resolving colors or fonts. A TextStyleValue result
                    // goes through the full resolution in the other overload.
                    val exprValue = evaluate(specTextStyle.expr, context)

                    if (exprValue is DisplayTextStyle) {
                        exprValue
                    } else if (exprValue is TextStyleValue) {
                        make(exprValue, log, typefaceMetrics, context)
                    } else {
                        // A null result is logged as the text (null), so the warning context map
                        // always holds a non-null value.
                        val value = exprValue ?: "(null)"
                        log.warn(
                            "Text style expression value was not a TextStyleValue",
                            context = mapOf("value" to value)
                        )
                        null
                    }
                }

                is TextStyle.Value -> {
                    make(specTextStyle.value, log, typefaceMetrics, context)
                }
            }
        }
    }
}
