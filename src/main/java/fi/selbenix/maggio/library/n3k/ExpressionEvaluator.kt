/*
 * Evaluates parsed expression trees against an EvaluationContext and produces plain values such as
 * numbers, strings, booleans, or whatever a reference resolves to. The evaluate overloads dispatch
 * on node kind. Atoms become literals, unit-scaled numbers or reference lookups, and operations go
 * through opNodeFunc, which picks an evaluator for each operator. Most binary operators evaluate
 * both operands, reject null, then try same-type implementations before widening both sides to
 * Double. AND, OR and nil-coalesce receive unevaluated nodes so they can short-circuit, and
 * references walk a chain of name, call and index specifiers where each step consumes the previous
 * step's value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.unsafeCast
import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import kotlin.math.roundToInt
import kotlin.reflect.KClass

/**
 * Null can come only from the atom branch; every operator evaluator returns a non-null value or
 * throws.
 */
fun evaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any? = when (expression) {
    is ExpressionTreeNode.Atom -> evaluate(expression.atom, context)
    is ExpressionTreeNode.Operation -> evaluate(expression.op, expression.p1, expression.p2, context)
}

/**
 * Widens the four numeric box types, e.g. 3 becomes 3.0 and 2.5f becomes 2.5; anything else,
 * including Short, Byte or a numeric-looking String, yields null so callers can fall through to
 * another strategy.
 */
fun asDouble(value: Any): Double? = when (value) {
    is Int -> value.toDouble()
    is Long -> value.toDouble()
    is Float -> value.toDouble()
    is Double -> value
    else -> null
}

// Only maps keyed purely by strings can act as a namespace.
fun asNamespace(value: Any): EvaluationNamespace? {
    if (value is EvaluationNamespace) {
        return value
    }
    // The key check scans every entry, so an empty map passes and becomes an empty namespace.
    if (value is Map<*, *> && value.all { it.key is String }) {
        return MapNamespace(value.unsafeCast())
    }
    return null
}

/**
 * Unlike asDouble, fails loudly with BadType naming the runtime class, e.g. for a String operand.
 */
fun forceAsDouble(value: Any): Double =
        asDouble(value) ?: throw EvaluationError.BadType("Double or Int", value::class.toString())

/**
 * Named infix wrappers let the comparison operators be passed as (Double, Double) -> Boolean
 * references to numericComparison.
 */
private infix fun Double.greaterThan(other: Double) = this > other
private infix fun Double.greaterThanOrEqual(other: Double) = this >= other
private infix fun Double.lessThan(other: Double) = this < other
private infix fun Double.lessThanOrEqual(other: Double) = this <= other

/**
 * Adapts a value-level operation to the node-level signature of opNodeFunc: the left node is
 * evaluated before the right, and a null from either throws MissingValue for that node, so the
 * wrapped operation never sees null and never short-circuits.
 */
private fun normalEvaluator(operation: (p1: Any, p2: Any) -> Any?): (node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext) -> Any? =
        { node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext ->
            operation(
                    evaluate(node1, context) ?: throw EvaluationError.MissingValue(node1),
                    evaluate(node2, context) ?: throw EvaluationError.MissingValue(node2),
            )
        }
fun requireEvaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any = evaluate(expression, context) ?:
            throw EvaluationError.MissingValue(expression)
fun <E : Any, A : Any> badType(expression: ExpressionTreeNode, expected: KClass<E>, actual: KClass<A>): EvaluationError.BadExpressionType =
        EvaluationError.BadExpressionType(expression, expected.toString(), actual.toString())
/**
 * Unlike the public overload, takes the offending value itself and reports its runtime class.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun <E : Any, A : Any> badType(expected: KClass<E>, actual: A): EvaluationError.BadType =
        EvaluationError.BadType(expected.toString(), actual::class.toString())

// These helpers apply the operation only when both operands are of type T, otherwise they yield null.
private inline fun <reified T> op(operation: (T, T) -> T, p1: Any, p2: Any): T? {
    // With reified T the safe cast is a real runtime check, so mixing an Int with a Double makes
    // every typed helper return null; e.g. 1 + 2.5 fails the Int, Double, Float and String
    // attempts and reaches the Double fallback, giving 3.5.
    val a = p1 as? T ?: return null
    val b = p2 as? T ?: return null
    return operation(a, b)
}
private inline fun <reified T> boolOp(operation: (T, T) -> Boolean, p1: Any, p2: Any): Boolean? {
    val a = p1 as? T ?: return null
    val b = p2 as? T ?: return null
    return operation(a, b)
}
private inline fun <reified T> compareOp(operation: (T, T) -> Int, p1: Any, p2: Any): Int? {
    val a = p1 as? T ?: return null
    val b = p2 as? T ?: return null
    return operation(a, b)
}

private fun opNodeFunc(operator: ExpressionOperator): (node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext) -> Any? =
        when (operator) {
            ExpressionOperator.ADDITION -> normalEvaluator(::opAddition)
            ExpressionOperator.SUBTRACTION -> normalEvaluator(::opSubtraction)
            ExpressionOperator.MULTIPLICATION -> normalEvaluator(::opMultiplication)
            ExpressionOperator.DIVISION -> normalEvaluator(::opDivision)
            ExpressionOperator.EQUALS -> normalEvaluator(::opEquals)
            ExpressionOperator.NOT_EQUALS -> normalEvaluator(::opNotEquals)
            ExpressionOperator.LT -> normalEvaluator(::opLT)
            ExpressionOperator.LTE -> normalEvaluator(::opLTE)
            ExpressionOperator.GT -> normalEvaluator(::opGT)
            ExpressionOperator.GTE -> normalEvaluator(::opGTE)
            // These three skip normalEvaluator because they need the right-hand node unevaluated.
            ExpressionOperator.AND -> ::evaluateAnd
            ExpressionOperator.OR -> ::evaluateOr
            ExpressionOperator.NIL_COALESCE -> ::evaluateNilCoalesce
        }

/**
 * Order matters: Int with Int stays Int (2 + 3 gives Int 5, wrapping on overflow), strings
 * concatenate only when both sides are strings, and any other numeric mix, such as Int with Long,
 * becomes Double; "a" + 1 throws InvalidOperation.
 */
private fun opAddition(p1: Any, p2: Any): Any =
        op<Int>(Int::plus, p1, p2)
                ?: op<Double>(Double::plus, p1, p2)
                ?: op<Float>(Float::plus, p1, p2)
                ?: op<String>(String::plus, p1, p2)
                ?: opAsDouble(Double::plus, p1, p2)
                ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, p1, p2)
/**
 * Int with Int uses integer division, so 7 / 2 gives 3 and 1 / 0 throws ArithmeticException, while
 * 7 / 2.0 reaches the fallback and gives 3.5, and Double division by zero gives Infinity.
 */
private fun opDivision(p1: Any, p2: Any): Any =
        op<Int>(Int::div, p1, p2)
                ?: op<Double>(Double::div, p1, p2)
                ?: op<Float>(Float::div, p1, p2)
                ?: opAsDouble(Double::div, p1, p2)
                ?: throw EvaluationError.InvalidOperation(ExpressionOperator.DIVISION, p1, p2)
private fun opMultiplication(p1: Any, p2: Any): Any =
        op<Int>(Int::times, p1, p2)
                ?: op<Double>(Double::times, p1, p2)
                ?: op<Float>(Float::times, p1, p2)
                ?: opAsDouble(Double::times, p1, p2)
                ?: throw EvaluationError.InvalidOperation(ExpressionOperator.MULTIPLICATION, p1, p2)
private fun opSubtraction(p1: Any, p2: Any): Any =
        op<Int>(Int::minus, p1, p2)
                ?: op<Double>(Double::minus, p1, p2)
                ?: op<Float>(Float::minus, p1, p2)
                ?: opAsDouble(Double::minus, p1, p2)
                ?: throw EvaluationError.InvalidOperation(ExpressionOperator.SUBTRACTION, p1, p2)
/**
 * Same-type Int, Double or String pairs compare directly; nullComparison cannot match because both
 * operands are non-null here, so mixed numbers are widened and 1 == 1.0 is true. Any other
 * pairing, such as a String with a number, throws InvalidOperation instead of yielding false.
 */
private fun opEquals(a: Any, b: Any): Any =
        boolOp<Int>(Int::equals, a, b)
                ?: boolOp<Double>(Double::equals, a, b)
                ?: boolOp<String>(String::equals, a, b)
                ?: nullComparison({ _a, _b -> _a == _b }, a, b)
                ?: numericComparison({ _a, _b -> _a == _b }, a, b)
                ?: throw EvaluationError.InvalidOperation(ExpressionOperator.EQUALS, a, b)
/**
 * Int pairs and Double pairs use compareTo, which orders NaN above every value and -0.0 below 0.0;
 * mixed pairs are widened and use the plain IEEE operators, so 2 > 1.5 gives 2.0 > 1.5, which is
 * true.
 */
private fun opGT(a: Any, b: Any): Any {
    // The explicit function type selects the compareTo(Int) overload out of Int's several
    // compareTo overloads.
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp(intCompareTo, a, b)?.let { return it > 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp(doubleCompareTo, a, b)?.let { return it > 0 }
    return numericComparison(Double::greaterThan, a, b) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GT, a, b)
}
private fun opGTE(a: Any, b: Any): Any {
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp(intCompareTo, a, b)?.let { return it >= 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp(doubleCompareTo, a, b)?.let { return it >= 0 }
    return numericComparison(Double::greaterThanOrEqual, a, b) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GTE, a, b)
}
private fun opLT(a: Any, b: Any): Any {
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp(intCompareTo, a, b)?.let { return it < 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp(doubleCompareTo, a, b)?.let { return it < 0 }
    return numericComparison(Double::lessThan, a, b) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, a, b)
}
private fun opLTE(a: Any, b: Any): Any {
    val intCompareTo: (Int, Int) -> Int = Int::compareTo
    compareOp(intCompareTo, a, b)?.let { return it <= 0 }
    val doubleCompareTo: (Double, Double) -> Int = Double::compareTo
    compareOp(doubleCompareTo, a, b)?.let { return it <= 0 }
    return numericComparison(Double::lessThanOrEqual, a, b) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LTE, a, b)
}
/**
 * Negates the same chain as opEquals; a throw inside the parentheses propagates before any
 * negation happens.
 */
private fun opNotEquals(a: Any, b: Any): Any =
        !(boolOp<Int>(Int::equals, a, b)
                ?: boolOp<Double>(Double::equals, a, b)
                ?: boolOp<String>(String::equals, a, b)
                ?: nullComparison({ _a, _b -> _a == _b }, a, b)
                ?: numericComparison({ _a, _b -> _a == _b }, a, b)
                ?: throw EvaluationError.InvalidOperation(ExpressionOperator.NOT_EQUALS, a, b))
/**
 * Last resort for arithmetic, so the result is always Double, e.g. 2L * 3 gives 6.0.
 */
private fun opAsDouble(op: (p1: Double, p2: Double) -> Double, p1: Any, p2: Any): Double? {
    val a = asDouble(p1) ?: return null
    val b = asDouble(p2) ?: return null
    return op(a, b)
}
/**
 * Decides only when an operand is null: two nulls compare equal, and one null compares unequal.
 * Two non-null operands return null so the caller's chain moves on.
 */
private fun nullComparison(cmp: (a: Boolean, b: Boolean) -> Boolean, a: Any?, b: Any?): Boolean? =
    if (a == null || b == null) {
        cmp(a == null, b == null)
    } else {
        null
    }
private fun numericComparison(cmp: (a: Double, b: Double) -> Boolean, a: Any, b: Any): Boolean? {
    val first = asDouble(a) ?: return null
    val second = asDouble(b) ?: return null
    return cmp(first, second)
}
/**
 * The right node is evaluated only when the left is true, so a missing value or a non-Boolean on
 * the right goes unnoticed after a false left. Either operand that is not a Boolean throws
 * InvalidOperation carrying both nodes.
 */
private fun evaluateAnd(p1: ExpressionTreeNode, p2: ExpressionTreeNode, context: EvaluationContext): Any =
        ((evaluate(p1, context) ?: throw EvaluationError.MissingValue(p1)) as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, p1, p2)) &&
            ((evaluate(p2, context) ?: throw EvaluationError.MissingValue(p2)) as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, p1, p2))
/**
 * Mirrors evaluateAnd: the right node is evaluated only when the left is false.
 */
private fun evaluateOr(p1: ExpressionTreeNode, p2: ExpressionTreeNode, context: EvaluationContext): Any =
        ((evaluate(p1, context) ?: throw EvaluationError.MissingValue(p1)) as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, p1, p2)) ||
            ((evaluate(p2, context) ?: throw EvaluationError.MissingValue(p2)) as? Boolean ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, p1, p2))
/**
 * The right node is evaluated only when the left yields null, and exceptions from the left still
 * propagate. When both are null, MissingValue names the right node.
 */
private fun evaluateNilCoalesce(p1: ExpressionTreeNode, p2: ExpressionTreeNode, context: EvaluationContext): Any =
        evaluate(p1, context) ?: evaluate(p2, context) ?: throw EvaluationError.MissingValue(p2)
/**
 * Conditions must produce a Boolean; a result such as 1 throws BadExpressionType naming the node.
 */
fun evaluateConditional(conditional: ExpressionTreeNode, context: EvaluationContext): Boolean {
    val value = evaluate(conditional, context) ?: throw EvaluationError.MissingValue(conditional)
    if (value !is Boolean) {
        throw badType(conditional, Boolean::class, value::class)
    }
    return value
}
/**
 * Unit-bearing numbers are converted by the context's scaler rather than returned raw.
 */
fun evaluate(atom: ExpressionTreeAtom, context: EvaluationContext): Any? =
        when (atom) {
            is ExpressionTreeAtom.Number -> atom.number
            is ExpressionTreeAtom.String -> atom.string
            is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.number, atom.unit)
            is ExpressionTreeAtom.Reference -> evaluate(atom.reference, context)
        }
/**
 * A missing top-level name returns null when it has no specifier or an optional one, and throws
 * when a non-optional specifier follows; so a missing x gives null but a missing x.y throws.
 */
fun evaluate(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
    val value = context.namespace[reference.name] ?: run {
        val specifier = reference.specifier

        if (specifier == null || specifier.isOptional) {
            return null
        } else {
            throw EvaluationError.MissingReferenceValue(reference)
        }
    }

    val specifier = reference.specifier
    return if (specifier != null) evaluate(specifier, context, value) else value
}
fun evaluate(specifier: ExpressionTreeReferenceSpecifier, context: EvaluationContext, value: Any): Any? =
        when (specifier) {
            is ExpressionTreeReferenceSpecifier.Name -> {
                val namespace = asNamespace(value) ?: throw badType(EvaluationNamespace::class, value)
                // A missing member throws only when it is not optional and more chain follows; a
                // missing final member yields null. The return exits the whole evaluate call,
                // ending the chain.
                val result = namespace[specifier.name] ?: run {
                    if (!specifier.optional && specifier.specifier != null) {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                    return null
                }
                val next = specifier.specifier
                if (next != null) evaluate(next, context, result) else result
            }
            is ExpressionTreeReferenceSpecifier.Call -> {
                // AnyFunc receives eagerly evaluated arguments, which may include nulls, whereas
                // Macro receives the raw parameter nodes plus the context and controls evaluation
                // itself.
                val result = when (value) {
                    is AnyFunc -> value.run(specifier.parameters.map { evaluate(it, context) })
                    is Macro -> value.run(specifier.parameters, context)
                    else -> throw EvaluationError.BadType("AnyFunc or Macro", value::class.toString())
                } ?: run {
                    if (!specifier.optional && specifier.specifier != null) {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                    return null
                }
                val next = specifier.specifier
                if (next != null) evaluate(next, context, result) else result
            }
            is ExpressionTreeReferenceSpecifier.Index -> {
                // Because of type erasure this cast accepts any List, including one holding nulls,
                // which is why the element is null-checked below.
                val list = value as? List<Any>
                        ?: (value as? EvaluationNamespaceCollectionWrapper)?.collection
                        ?: throw EvaluationError.BadType("List<Any>", value::class.toString())
                val indexValue = evaluate(specifier.value, context) ?: throw EvaluationError.MissingValue(specifier.value)
                // Double indexes round to the nearest integer, with ties going upward, so 1.5
                // becomes 2 and 2.4 becomes 2.
                val index = when (indexValue) {
                    is Int -> indexValue
                    is Double -> indexValue.roundToInt()
                    else -> throw badType(Int::class, indexValue)
                }
                // Bounds are checked after rounding, so -0.4 rounds to 0 and is accepted.
                if (index < 0 || list.size <= index) {
                    throw EvaluationError.IndexOutOfBounds(list, index)
                }
                val result = list[index] ?: run {
                    if (!specifier.optional && specifier.specifier != null) {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                    return null
                }
                val next = specifier.specifier
                if (next != null) evaluate(next, context, result) else result
            }
        }
/**
 * Looks up the operator's evaluator afresh on every call, then runs it on the two nodes.
 */
fun evaluate(operator: ExpressionOperator, node1: ExpressionTreeNode, node2: ExpressionTreeNode, context: EvaluationContext): Any? =
        opNodeFunc(operator)(node1, node2, context)
