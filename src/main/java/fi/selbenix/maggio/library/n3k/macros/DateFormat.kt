/*
 * Implements a macro that formats a date value using the format reference given as its second
 * argument, through the context's date formatters. The arguments are evaluated one at a time, date
 * first, and each is checked for null and then for type before the next is evaluated. Each failure
 * raises its own Error subclass carrying the argument index. A formatting failure is logged as a
 * warning and yields null.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

internal object DateFormat : Macro {

	/**
	 * These errors belong to this macro, while the other macros in this package throw the shared
	 * RunError types.
	 */
	sealed class Error : Exception() {
		/**
		 * Thrown when the macro is not called with exactly two arguments.
		 */
		class BadNumberOfArguments(val count: Int) : Error()

		/**
		 * Thrown when an argument has a null value.
		 */
		class MissingArgumentValue(val index: Int) : Error()

		/**
		 * Thrown when an argument has a different type than what the macro expects.
		 */
		class BadArgumentType(val index: Int, expected: String, actual: String) : Error()
	}

	override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
		if (args.size != 2) {
			throw Error.BadNumberOfArguments(args.size)
		}

		val dateArg = args[0]
		// If the date is missing or has the wrong type, the format expression is never evaluated.
		val dateValue = evaluate(dateArg, context) ?: run {
			throw Error.MissingArgumentValue(0)
		}

		val date = dateValue as? Date ?: run {
			throw Error.BadArgumentType(0, expected = Date::class.simpleName ?: "(unnamed type)", actual = dateValue::class.simpleName ?: "(unnamed type)")
		}

		val formatArg = args[1]
		val formatValue = evaluate(formatArg, context) ?: run {
			throw Error.MissingArgumentValue(1)
		}

		val format = formatValue as? String ?: run {
			throw Error.BadArgumentType(1, expected = String::class.simpleName ?: "(unnamed type)", actual = formatValue::class.simpleName ?: "(unnamed type)")
		}

		// isDateOnlyDate is set to false on every call from this macro.
		return try {
			context.dateFormatters.formatDate(
				date,
				isDateOnlyDate = false,
				formatReference = format,
				context = context
			)
		} catch (t: Throwable) {
			// Any Throwable is caught, so callers get null for a date that cannot be formatted
			// rather than an exception.
			Log.warn("Error formatting date: $t")
			null
		}
	}
}
