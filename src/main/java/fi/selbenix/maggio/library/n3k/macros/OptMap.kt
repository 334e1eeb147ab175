/*
 * Implements an optional-mapping macro: when the first argument evaluates to null, the result is
 * null and the second expression is never evaluated.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object OptMap : Macro {
	override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
		if (args.count() != 2) {
			throw RunError.BadNumberOfArguments(2, args.count())
		}

		val arg0 = evaluate(args[0], context) ?: return null
		val arg1 = args[1]
		// The non-null value is bound to the name optValue for the second expression, whose
		// result, possibly null, is returned.
		val extendedContext = context.withOverlayNamespace(MapNamespace(mapOf("optValue" to arg0)))
		return evaluate(arg1, extendedContext)
	}
}
