/*
 * Builds a DisplayTextStyle by evaluating a TextStyleTemplate's expression fields, with the
 * macro's arguments bound to its parameter names. Each field is taken from the template first,
 * then from an optional base style. A field missing from both raises an error. Family, style,
 * weight and size select a font descriptor, and TypefaceMetrics measures and caches its metrics.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate

data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>
) : Macro {

    override fun run(
        args: List<ExpressionTreeNode>,
        context: EvaluationContext
    ): Any {
        // Arguments are evaluated in the caller's context and paired by position with parameter
        // names; zip drops extras, so with 3 arguments and 2 names the third is ignored.
        val params = args.map { it.evaluate(context) }.zip(templateParams)

        // Each pair is (value, name), so the map goes from name to value; a repeated name keeps
        // its last value.
        val evalContext = context.withOverlayNamespace(
            MapNamespace(params.associate { (k, v) -> v to k })
        )
        val eval = { node: ExpressionTreeNode -> node.evaluate(evalContext) }

        // Only the alignment expression sees textAlignmentsNamespace layered on top, so it can
        // resolve names from that namespace.
        val textAlignmentContext = evalContext.withOverlayNamespace(textAlignmentsNamespace.value)

        fun typeMismatch(node: ExpressionTreeNode, expected: String, actual: String): Nothing =
            error("Expected $expected for $node, got $actual")

        // Evaluates a template field and converts the result to the expected type
        fun <T> lookup(
            kp: (TextStyleTemplate) -> ExpressionTreeNode?,
            convert: (Any) -> T?,
            tType: String
        ): T? {
            // An absent field gives null, so the caller falls back to base. A field that evaluates
            // to null throws MissingValue, and a value of the wrong type throws a mismatch error.
            return kp(template)?.let {
                val value = eval(it) ?: throw EvaluationError.MissingValue(it)
                convert(value) ?: typeMismatch(it, tType, value::class.toString())
            }
        }

        fun missingField(name: String): Nothing = error("Missing text style field: $name")

        val base = with(template) {
            base?.let {
                // The base may be a namespace wrapper or a plain TextStyle value; both yield the
                // source style that the fallbacks below read from.
                when (val baseVal = eval(it) ?: throw EvaluationError.MissingValue(it)) {
                    is EvaluationNamespaceTextStyleWrapper -> baseVal.textStyle.source
                    is TextStyle.Value -> baseVal.value
                    else -> typeMismatch(it, "TextStyle or wrapper", baseVal::class.toString())
                }
            }
        }

        val alignment = with(template) {
            alignment?.let {
                val alignment = it.evaluate(textAlignmentContext) ?: throw EvaluationError.MissingValue(it)
                alignment as? TextAlignment ?: typeMismatch(it, "TextAlignment", alignment::class.toString())
            } ?: base?.alignment ?: missingField("alignment")
        }

        val size = with(template) {
            val sizeResult: Double? = when {
                size != null -> size?.let { eval(it) ?: throw EvaluationError.MissingValue(it) }?.forceAsDouble()
                // The base's size is also an expression, and it is evaluated here in this macro's
                // parameter context.
                base != null -> base?.let { it.size?.let { eval(it) ?: throw EvaluationError.MissingValue(it) }?.forceAsDouble() }
                else -> null
            }
            sizeResult ?: missingField("size")
        }

        val family = lookup({ it.family }, { it as? String }, String::class.toString()) ?: base?.family ?: missingField("family")

        val weight = lookup({ it.weight }, { it as? Int }, Int::class.toString()) ?: base?.weight ?: missingField("weight")

        val style = lookup({ it.style }, { it as? FontStyle }, FontStyle::class.toString()) ?: base?.style ?: missingField("style")

        // Family, style, weight and size each resolve as template, then base, then error; if no
        // descriptor matches the combination, FontNotFound is thrown.
        val descriptor =
            context.fonts.fontDescriptor(family, style, weight, size) ?: throw EvaluationError.FontNotFound(family, style, weight)

        val metrics = context.typefaceMetrics.metricsForFontDescriptor(descriptor)
        val fontDescriptor = MeasuredFontDescriptor(descriptor, metrics)

        val colorVariants = with(template) {
            val result = color?.let {
                val result = eval(it) ?: throw EvaluationError.MissingValue(it)
                (result as? ColorVariants)?.let { colors -> DisplayColorVariants.Companion.specColors(colors) } ?: result as? DisplayColorVariants
                ?: typeMismatch(it, "ColorVariants or DisplayColorStyle", result::class.toString())
            }
            result ?: base?.let {
                val color = base?.color
                color?.let {
                    val asValue = color.asValue
                    if (asValue != null) {
                        DisplayColorVariants.Companion.specColors(asValue.variants)
                    } else {
                        // A base color given by reference is looked up in the caller's namespace,
                        // not the parameter overlay. If that gives nothing, or the base has no
                        // color, the field is reported missing.
                        color.asRef?.let {
                            context.namespace.value(it.reference) as? DisplayColorVariants
                        }
                    }
                }
            } ?: missingField("color")
        }

        // These two are copied without evaluation and stay null when neither the template nor the
        // base sets them.
        val lineHeightMultiplier = template.lineHeightMultiplier ?: base?.lineHeightMultiplier
        val lineSpacing = template.lineSpacing ?: base?.lineSpacing

        return DisplayTextStyle(base, alignment, fontDescriptor, lineHeightMultiplier, lineSpacing, colorVariants)
    }
}
