/*
 * Lets callers write value.asDouble() or node.evaluate(context) in place of the top-level
 * functions, to which each delegates directly.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

// Extension forms of the ExpressionEvaluator functions.

fun Any.asDouble(): Double? = asDouble(this)

fun Any.forceAsDouble(): Double = forceAsDouble(this)

fun Any.asNamespace(): EvaluationNamespace? = asNamespace(this)

fun ExpressionTreeNode.evaluate(context: EvaluationContext): Any? = evaluate(this, context)
