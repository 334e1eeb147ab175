package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.util.Locale

/** Everything an expression can reach while it is evaluated. */
interface EvaluationContext {
    val assetAccess: AssetAccess
    val dateFormatters: DateFormatters
    val fonts: Fonts
    val scaler: ValueScaler
    val namespace: EvaluationNamespace
    val typefaceMetrics: TypefaceMetrics

    /** The names of [ns] shadow the names of this context's namespace. */
    fun withOverlayNamespace(ns: EvaluationNamespace): EvaluationContext =
        DefaultContext(assetAccess, dateFormatters, fonts, scaler, OverlayNamespace(ns, namespace), typefaceMetrics)
}

/** Names an expression can look up; an unknown name gives null. */
interface EvaluationNamespace {
    operator fun get(name: String): Any?
}

fun EvaluationNamespace.value(name: String): Any? = get(name)

interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(name: String, value: Any?)
    fun copy(): EvaluationNamespaceWritable
}

private class OverlayNamespace(private val overlay: EvaluationNamespace, private val base: EvaluationNamespace) : EvaluationNamespace {
    override fun get(name: String): Any? = overlay[name] ?: base[name]
}

open class MapNamespace(val values: Map<String, Any?>) : EvaluationNamespace {
    override fun get(name: String): Any? = values[name]
}

/** A writable namespace that is also the map itself, so `self` can be edited as a map. */
class MutableMapNamespace(private val map: MutableMap<String, Any?>) : EvaluationNamespaceWritable, MutableMap<String, Any?> by map {
    override fun get(name: String): Any? = map[name]

    override fun set(name: String, value: Any?) {
        map[name] = value
    }

    override fun copy(): MutableMapNamespace = MutableMapNamespace(map.copyMutableMap())
}

/** Copies the map and every writable namespace in it, so writes to the copy stay in the copy. */
internal fun MutableMap<String, Any?>.copyMutableMap(): MutableMap<String, Any?> =
    mapValuesTo(LinkedHashMap()) { (_, value) -> (value as? EvaluationNamespaceWritable)?.copy() ?: value }

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}

/** A function callable from expressions; arguments arrive evaluated. */
interface AnyFunc {
    fun run(args: List<Any?>): Any?
}

/** A function callable from expressions that gets its arguments unevaluated. */
interface Macro {
    fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any?
}

sealed class RunError(message: String) : Exception(message) {
    class BadNumberOfArguments(val expected: Int, val actual: Int) :
        RunError("Expected $expected arguments, got $actual")
    class ParameterConversionFailure(val parameterIndex: Int, val value: Any?, val expectedParameterType: String) :
        RunError("Argument $parameterIndex ($value) is not $expectedParameterType")
    class MissingRequiredValue(val node: ExpressionTreeNode) :
        RunError("Missing required value for $node")
    class ReturnValueConversionFailure(val value: Any?, val requestedType: String) :
        RunError("Value $value is not $requestedType")
}

sealed class EvaluationError(message: String) : Exception(message) {
    class BadType(val expected: String, val actual: String) : EvaluationError("Expected $expected, got $actual")
    class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) :
        EvaluationError("Expected $expected from $expression, got $actual")
    class MissingValue(val node: ExpressionTreeNode) : EvaluationError("No value for $node")
    class MissingReferenceValue(val reference: ExpressionTreeReference) : EvaluationError("No value for ${reference.name}")
    class MissingSpecifierValue(val specifier: ExpressionTreeReferenceSpecifier) : EvaluationError("No value for $specifier")
    class InvalidOperation(val op: ExpressionOperator, val a: Any, val b: Any) :
        EvaluationError("Can't apply ${op.symbol} to $a and $b")
    class IndexOutOfBounds(val list: List<Any>, val index: Int) : EvaluationError("Index $index out of bounds (${list.size})")
    class FontNotFound(val family: String, val style: FontStyle, val weight: Int) :
        EvaluationError("No font $family $style $weight")
}

interface FunctionEnvironment {
    val locale: Locale
}

/** Reads the current locale on every use. */
object DynamicFunctionEnvironment : FunctionEnvironment {
    override val locale: Locale
        get() = LocaleContextHolder.INSTANCE.localeContext.locale
}
