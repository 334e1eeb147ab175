/*
 * Implements a macro that returns the last list element for which a condition expression is true,
 * or null when no element matches. Every element is converted to a namespace first, so one element
 * that cannot be converted fails the call even if a later element would match. The condition is
 * evaluated once per element, starting from the end, with that element bound to the name element.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asNamespace
import fi.selbenix.maggio.library.n3k.evaluate

internal object LastWhere : Macro {

	override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
		if (args.count() != 2) {
			throw RunError.BadNumberOfArguments(2, args.count())
		}

		val listArgument = args[0]
		val conditionArgument = args[1]

		val listValue = evaluate(listArgument, context)
			?: throw RunError.MissingRequiredValue(listArgument)
		val list: List<EvaluationNamespace> = (listValue as? List<*> ?: throw RunError.ParameterConversionFailure(0, value = listValue, expectedParameterType = "List<*>"))
			.map { element -> element?.asNamespace() ?: throw RunError.ParameterConversionFailure(0, value = listValue, expectedParameterType = "List<EvaluationNamespace>") }
		// The reverse scan stops at the first match, so the condition is never evaluated for
		// earlier elements.
		for (element in list.reversed()) {
			val extendedContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
			val darkLaunch = evaluate(conditionArgument, extendedContext)
			// A null or non-Boolean condition result raises an error rather than counting as
			// false.
			val isDark = (darkLaunch as? Boolean) ?: throw RunError.ReturnValueConversionFailure(darkLaunch, requestedType = Boolean::class.toString())
			if (isDark) {
				return element
			}
		}
		return null
	}
}
