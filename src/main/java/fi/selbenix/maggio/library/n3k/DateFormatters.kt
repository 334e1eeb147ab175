/*
 * Formats dates with the first format whose condition matches. Conditions are
 * ConditionalDateFormat lists grouped under a reference name. For each reference, a
 * SimpleDateFormat is prebuilt for every entry in the same order, so a matching condition's index
 * also selects its formatter.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.text.SimpleDateFormat
import java.util.Date

class DateFormatters(
    val specDateFormats: Map<String, List<ConditionalDateFormat>>,
    val dateFormatters: Map<String, List<SimpleDateFormat>>,
) {
    class FormatError(
        override val message: String,
        override val cause: Throwable?,
        val context: Map<String, Any?>,
    ) : Exception(message, cause)

    companion object {
        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification): DateFormatters {
            return makeFromSpec(layoutSpec.dateFormats)
        }

        /**
         * Formatters use the locale current when this runs and are not rebuilt if the locale
         * changes later.
         */
        fun makeFromSpec(specDateFormats: Map<String, List<ConditionalDateFormat>>): DateFormatters {
            return DateFormatters(
                specDateFormats,
                specDateFormats.mapValues { (_, conditionalFormats) ->
                    conditionalFormats.map { conditionalFormat ->
                        SimpleDateFormat(conditionalFormat.dateFormat.pattern, LocaleContextHolder.INSTANCE.localeContext.locale)
                    }
                }
            )
        }
    }

    /**
     * The format list comes from the evaluation context's namespace, not from specDateFormats, but
     * the formatter is still taken from dateFormatters by the same reference. An empty list makes
     * first() throw NoSuchElementException rather than FormatError.
     */
    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, context: EvaluationContext): String {
        val format = context.namespace[formatReference] ?: throw FormatError("No date format found",
            null, mapOf("formatReference" to formatReference))
        val conditionalFormats = format as? List<*>
            ?: throw FormatError("Value wasn't a list", null, mapOf("formatReference" to formatReference, "format" to format))

        val firstFormat = conditionalFormats.first()
        // Only the first element's type is checked before the unchecked cast; a null first element
        // passes this check.
        if (firstFormat != null && firstFormat !is ConditionalDateFormat) {
            throw FormatError("Value wasn't a list of ConditionalDateFormats", null, mapOf("formatReference" to formatReference, "format" to format))
        }
        @Suppress("UNCHECKED_CAST") return formatDate(date, isDateOnlyDate, formatReference, conditionalFormats as List<ConditionalDateFormat>, context)
    }

    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, conditionalFormats: List<ConditionalDateFormat>, context: EvaluationContext): String {
        // Conditionals can refer to "date" and "isDateOnlyDate" through this overlay on top of the
        // caller's namespace.
        val evaluationNamespace = MapNamespace(mapOf("date" to date, "isDateOnlyDate" to isDateOnlyDate))
        val contextWithDate = context.withOverlayNamespace(evaluationNamespace)
        val formatIndex = try {
            // The first true condition wins; for example, results [false, true, true] give index
            // 1, which selects formatters[1].
            conditionalFormats.map(ConditionalDateFormat::conditional).indexOfFirst { evaluateConditional(it, contextWithDate) }
        } catch (e: Throwable) {
            // Any failure while a condition is evaluated is wrapped, so callers see only
            // FormatError.
            throw FormatError("Date format evaluation error", e, emptyMap())
        }
        // indexOfFirst returns -1 when no condition holds, including when the list is empty.
        if (formatIndex < 0) {
            throw FormatError("No matching formatter found for date", null, mapOf("formatReference" to formatReference, "date" to date))
        }
        val formatters = dateFormatters[formatReference] ?: throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference))
        val dateFormat = formatters.getOrNull(formatIndex) ?: throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference, "index" to formatIndex))
        return dateFormat.format(date)
    }
}
