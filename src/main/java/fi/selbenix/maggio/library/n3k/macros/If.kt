/*
 * Implements a three-argument conditional macro that evaluates the condition and then only the
 * chosen branch, so the other branch's side effects and errors never happen.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object If : Macro {
	override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
		if (args.count() != 3) {
			throw RunError.BadNumberOfArguments(3, args.count())
		}
		val conditionArgument = args[0]
		val ifArgument = args[1]
		val elseArgument = args[2]

		// A null condition fails with MissingRequiredValue, and a non-Boolean condition fails with
		// a conversion error at index 0; neither counts as false.
		val condition = evaluate(conditionArgument, context) ?: throw RunError.MissingRequiredValue(conditionArgument)
		if (condition as? Boolean ?: throw RunError.ParameterConversionFailure(parameterIndex = 0, value = condition, expectedParameterType = Boolean::class.toString())) {
			// The branch result is returned as it is, including null.
			return evaluate(ifArgument, context)
		} else {
			return evaluate(elseArgument, context)
		}
	}
}
