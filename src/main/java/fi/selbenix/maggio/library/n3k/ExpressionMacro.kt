/*
 * Runs a template macro: each argument is evaluated in the caller's context, paired with a
 * parameter by position, and the body is evaluated with those values overlaid on that context.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>,
) : Macro {
    /**
     * Extra arguments are still evaluated but zip drops them; missing arguments leave their
     * parameter out of the overlay.
     */
    override fun run(
        args: List<ExpressionTreeNode>,
        context: EvaluationContext,
    ): Any? =
        evaluate(
            expression,
            context
                .withOverlayNamespace(
                    MapNamespace(
                        templateParams
                            .zip(args.map { evaluate(it, context) })
                            .toMap()
                    )
                ),
        )
}
