/*
 * Builds the standard table of named values that expressions can look up: fixed colors, the two
 * boolean constants, macros and callable functions. Most entries reuse shared wrappers or prebuilt
 * function values. Each inline AnyFunc object first checks the argument count, then converts each
 * argument with a safe cast or helper, and throws a parameter conversion error when that fails.
 * Apart from areSameDay, those inline objects return null for a null argument instead of failing.
 * The environment is read only by lowercase and uppercase, and makeStandardFunctions wraps the map
 * in a MapNamespace so values can be looked up by name.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap

import java.util.Date

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

fun makeStandardFunctions(environment: FunctionEnvironment = DynamicFunctionEnvironment) =
    MapNamespace(
        makeStandardFunctionsMap(environment)
    )

/**
 * Keys are the names expressions use. Values are either constants returned as they are or AnyFunc
 * objects invoked through run. Inside the lowercase and uppercase lambdas, environment.locale is
 * read on each call. isOdd compares the remainder with != 0 rather than == 1, because Kotlin's
 * remainder keeps the sign: -3 % 2 is -1, which still counts as odd.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment = DynamicFunctionEnvironment) = mapOf(
    "clearColor" to DisplayColorVariants.clear,
    "amberColor" to DisplayColorVariants.single(0xffbf00),
    "azureColor" to DisplayColorVariants.single(0x007fff),
    "blueColor" to DisplayColorVariants.single(0x0000ff),
    "blackColor" to DisplayColorVariants.single(0x000000),
    "cadmiumColor" to DisplayColorVariants.single(0xe30022),
    "celadonColor" to DisplayColorVariants.single(0xACE1AF),
    "cyanColor" to DisplayColorVariants.single(0x00ffff),
    "greenColor" to DisplayColorVariants.single(0x00ff00),
    "indigoColor" to DisplayColorVariants.single(0x4b0082),
    "lavenderColor" to DisplayColorVariants.single(0xf4bbff),
    "limeColor" to DisplayColorVariants.single(0xbfff00),
    "magentaColor" to DisplayColorVariants.single(0xff00ff),
    "orangeColor" to DisplayColorVariants.single(0xffa500),
    "pinkColor" to DisplayColorVariants.single(0xffc0cb),
    "redColor" to DisplayColorVariants.single(0xff0000),
    "violetColor" to DisplayColorVariants.single(0xee82ee),
    "whiteColor" to DisplayColorVariants.single(0xffffff),
    "false" to false,
    "true" to true,
    "dateFormat" to DateFormat,
    "if" to If,
    "lastWhere" to LastWhere,
    "optMap" to OptMap,
    "areSameDay" to object: AnyFunc {
        // Takes exactly two dates and has no null shortcut, so a null argument fails the as? Date
        // cast and raises a conversion error for that index.
        override fun run(args: List<Any?>): Any? {
            if (args.size != 2) {
                throw RunError.BadNumberOfArguments(2, args.size)
            }
            val p0 = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
            val p1 = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())
            return areSameDay(p0, p1)
        }
    },
    "ceil" to wrapDoubleDoubleFunc1(::ceil),
    "color" to colorSingleFunc,
    "colorLightDark" to colorLightDarkFunc,
    "colorWithAlpha" to colorWithAlphaFunc,
    "double" to object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            // A null argument is passed through as null, so optional values propagate instead of
            // raising an error.
            if (args[0] == null) {
                return null
            }
            // Any non-null value that asDouble cannot convert gives a conversion error that names
            // Double as the expected type.
            val p0 = args[0]?.asDouble() ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
            return p0.toDouble()
        }
    },
    "floor" to wrapDoubleDoubleFunc1(::floor),
    "font" to object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            // Only a string is accepted, and it is returned unchanged; any other type raises a
            // conversion error.
            val p0 = args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            return p0
        }
    },
    "getAttr" to getAttrFunc,
    "int" to object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            // numberAsInt decides which values count as integers; when it yields null, the call
            // fails and the error names Int as the expected type.
            val p0 = args[0].numberAsInt() ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
            return p0.toInt()
        }
    },
    "isEmpty" to isEmptyFunc,
    "isEven" to wrapIntBoolFunc1 { it % 2 == 0 },
    "isNil" to isNilFunc,
    "isOdd" to wrapIntBoolFunc1 { it % 2 != 0 },
    "isToday" to object : AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            // This runs after the null check, so only a non-null value that is not a Date reaches
            // the conversion error.
            val p0 = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
            return isToday(p0)
        }
    },
    "length" to lengthFunc,
    "lowercase" to wrapStringStringFunc1 { it.lowercase(environment.locale) },
    "max" to wrapDoubleDoubleDoubleFunc2(::max),
    "min" to wrapDoubleDoubleDoubleFunc2(::min),
    "not" to object: AnyFunc {
        override fun run(args: List<Any?>): Any? {
            if (args.size != 1) {
                throw RunError.BadNumberOfArguments(1, args.size)
            }
            if (args[0] == null) {
                return null
            }
            // A null input yields null rather than true or false. A non-Boolean such as a number
            // raises a conversion error instead of being treated as truthy.
            val p0 = args[0] as? Boolean ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.toString())
            return !p0
        }
    },
    "round" to roundFunc,
    "textAlignment" to textAlignmentFunc,
    "uppercase" to wrapStringStringFunc1 { it.uppercase(environment.locale) },
    "zeroPad" to zeroPadFunc,
)
