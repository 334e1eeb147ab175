/*
 * Shared helpers: gate a node on its optional includeIf condition, test whether a date falls at
 * midnight, and edit the "self" map held in a writable namespace.
 */
@file:JvmName("SizeCalculatorKt")

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

import java.util.Date
import java.util.GregorianCalendar

internal fun evaluateIncludeIf(
    conditional: ExpressionTreeNode?,
    log: StylingLog,
    evaluationContext: EvaluationContext,
): Boolean {
    if (conditional == null) {
        return true
    }

    return try {
        evaluateConditional(
            conditional,
            evaluationContext
        )
    } catch (cause: Exception) {
        log.warn(
            "Error evaluating includeIf",
            cause,
            mapOf("conditional" to conditional)
        )

        // Exceptions are logged with the condition and count as exclude, so a bad expression only
        // drops this node.
        false
    }
}

internal fun Date.isDateOnly(): Boolean {
    val calendar = GregorianCalendar.getInstance()
    calendar.time = this

    val hour = calendar[GregorianCalendar.HOUR_OF_DAY]
    val minute = calendar[GregorianCalendar.MINUTE]
    val second = calendar[GregorianCalendar.SECOND]

    // Read in the default time zone; milliseconds are not checked, so 00:00:00.500 still counts.
    return hour == 0 && minute == 0 && second == 0
}

/**
 * If "self" is missing or not a map, the function is never called.
 */
@Suppress("UNCHECKED_CAST")
internal fun <NS : EvaluationNamespaceWritable> NS.modifySelf(
    function: (MutableMap<String, Any?>) -> Unit,
) {
    (this["self"] as? MutableMap<String, Any?>)?.let { self -> function(self) }
}
