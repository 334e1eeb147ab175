/*
 * Evaluates a styling node into a styling display item when its includeIf allows. Spec bindings
 * are applied, then a value builder that owns a converter and a result list runs inside the split
 * namespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.StylingContentNode

internal class StylingItemLambda(
    val calculator: SizeCalculator,
    val node: StylingContentNode,
    private val namespace: SplitNamespace,
    val forceHeight: Double?,
    val availableWidth: Double,
    val itemInfo: ItemInfo?,
    val columnSpan: Int,
    val layoutModifiers: StylingLayoutModifiers
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        val bindings = Bindings.tryWithSpecBindings(node.bindings, calculator.log, evaluationContext)

        // Created anew on every call, so items collected by one evaluation never leak into the
        // next.
        val list = mutableListOf<DisplayItem>()

        val itemConverter = StylingItemConverter(this)
        val lambda = StylingItemValue(this, itemConverter, list)

        return bindings.run(namespace, lambda)
    }
}
