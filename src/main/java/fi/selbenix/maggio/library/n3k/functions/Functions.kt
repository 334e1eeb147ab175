/*
 * Supplies the built-in functions that layout expressions can call. The wrap helpers adapt plain
 * Kotlin functions to AnyFunc: they check the argument count, pass a null argument through as
 * null, and convert each argument or throw ParameterConversionFailure with its index. The colour,
 * lookup and collection functions use the same count check. Every colour argument goes through
 * colorArgument, so a string, a colour int or colour variants are accepted anywhere a colour is.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.ColorValue
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceCollectionWrapper
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble
import fi.selbenix.maggio.library.n3k.asNamespace
import java.util.Calendar
import java.util.Date

/**
 * Compares year and day of year in the default Calendar's time zone, so two instants near midnight
 * can match in one zone and not in another.
 */
fun areSameDay(a: Date, b: Date): Boolean {
    val first = Calendar.getInstance().apply { time = a }
    val second = Calendar.getInstance().apply { time = b }
    return first[Calendar.YEAR] == second[Calendar.YEAR] && first[Calendar.DAY_OF_YEAR] == second[Calendar.DAY_OF_YEAR]
}

/**
 * Today is measured against the current system time.
 */
fun isToday(date: Date): Boolean = areSameDay(date, Date())

/**
 * A wrong argument count throws before any argument is read.
 */
private fun checkCount(args: List<Any?>, count: Int) {
    if (args.size != count) {
        throw RunError.BadNumberOfArguments(count, args.size)
    }
}

/** Wraps a Double function; a null argument gives null, anything not a number throws. */
fun wrapDoubleDoubleFunc1(f: (Double) -> Double): AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        val p0 = args[0] ?: return null
        return f(p0.asDouble() ?: throw RunError.ParameterConversionFailure(0, p0, Double::class.toString()))
    }
}

fun wrapDoubleDoubleDoubleFunc2(f: (Double, Double) -> Double): AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 2)
        // If either argument is null the result is null, before the other one is converted.
        val p0 = args[0] ?: return null
        val p1 = args[1] ?: return null
        return f(
            p0.asDouble() ?: throw RunError.ParameterConversionFailure(0, p0, Double::class.toString()),
            p1.asDouble() ?: throw RunError.ParameterConversionFailure(1, p1, Double::class.toString()),
        )
    }
}

fun wrapIntBoolFunc1(f: (Int) -> Boolean): AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        val p0 = args[0] ?: return null
        // Only whole numbers in Int range pass: 3.0 becomes 3, while 3.5 throws.
        return f(numberAsInt(p0)?.toInt() ?: throw RunError.ParameterConversionFailure(0, p0, Int::class.toString()))
    }
}

fun wrapStringStringFunc1(f: (String) -> String): AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        val p0 = args[0] ?: return null
        // There is no conversion: only an actual String is accepted.
        return f(p0 as? String ?: throw RunError.ParameterConversionFailure(0, p0, String::class.toString()))
    }
}

/** A colour from "#RRGGBB" / "#AARRGGBB", a colour int or colour variants. */
private fun colorArgument(value: Any?, index: Int): DisplayColorVariants = when (value) {
    is DisplayColorVariants -> value
    is String -> DisplayColorVariants.single(ColorValue(value).asColorInt)
    is Int -> DisplayColorVariants.single(value)
    else -> throw RunError.ParameterConversionFailure(index, value, "color")
}

/** color("#RRGGBB"): the same colour in light and dark mode. */
val colorSingleFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        // A null argument gives null, not an error.
        return colorArgument(args[0] ?: return null, 0)
    }
}

/** colorLightDark(light, dark). */
val colorLightDarkFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 2)
        // Takes the light variant of the first colour and the dark variant of the second; a null
        // argument throws.
        return DisplayColorVariants(colorArgument(args[0], 0).light, colorArgument(args[1], 1).dark)
    }
}

/** colorWithAlpha(color, alpha): alpha from 0.0 to 1.0 replaces the alpha of both variants. */
val colorWithAlphaFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 2)
        val color = colorArgument(args[0], 0)
        val alpha = args[1]?.asDouble() ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
        // Alpha is clamped, scaled to 0..255, rounded and shifted into the top byte; 0.5 gives
        // 128.
        val alphaBits = (alpha.coerceIn(0.0, 1.0) * 255 + 0.5).toInt() shl 24
        // The low 24 RGB bits of each variant are kept, and the old alpha is replaced.
        return DisplayColorVariants((color.light and 0xffffff) or alphaBits, (color.dark and 0xffffff) or alphaBits)
    }
}

/** getAttr(namespace, name): looks up a name given as a value. */
val getAttrFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 2)
        val namespace = args[0]?.asNamespace() ?: throw RunError.ParameterConversionFailure(0, args[0], "namespace")
        val name = args[1] as? String ?: throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
        // A missing name gives whatever the namespace returns for it.
        return namespace[name]
    }
}

/** isEmpty(x): true for null and for an empty string, list or map. */
val isEmptyFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        // Other types, numbers included, throw rather than count as non-empty.
        return when (val value = args[0]) {
            null -> true
            is String -> value.isEmpty()
            is Collection<*> -> value.isEmpty()
            is Map<*, *> -> value.isEmpty()
            is EvaluationNamespaceCollectionWrapper -> value.collection.isEmpty()
            else -> throw RunError.ParameterConversionFailure(0, value, "String, List or Map")
        }
    }
}

val isNilFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        // True only for null; an empty string is not nil.
        return args[0] == null
    }
}

/** length(x): characters of a string or elements of a list. */
val lengthFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        // A null argument gives null, and maps throw.
        return when (val value = args[0] ?: return null) {
            is String -> value.length
            is Collection<*> -> value.size
            is EvaluationNamespaceCollectionWrapper -> value.collection.size
            else -> throw RunError.ParameterConversionFailure(0, value, "String or List")
        }
    }
}

/** textAlignment("left" | "center" | "right" | "justified"). */
val textAlignmentFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        checkCount(args, 1)
        // A non-string argument gives null, while a string that names no alignment throws.
        val name = args[0] as? String ?: return null
        return TextAlignment.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: throw RunError.ParameterConversionFailure(0, name, TextAlignment::class.toString())
    }
}
