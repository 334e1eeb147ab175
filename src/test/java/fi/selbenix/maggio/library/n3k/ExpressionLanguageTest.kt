/*
 * Exercises the n3k expression language end to end. Each string is parsed by ExpressionParser and
 * evaluated against a DefaultContext. Its namespace joins the standard functions, the template
 * macros, the named date formats from a JSON layout spec, and fixture values under self and noon.
 * The tests cover operators, references and unit suffixes, macros and templates, the standard
 * functions, and which exception each kind of bad input raises. The locale is fixed to ROOT before
 * each test.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.ExpressionParseError
import fi.selbenix.common.appconfig.n3k.ExpressionParser
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.maggio.library.assetpacks.AssetPack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ExpressionLanguageTest {
    @Before
    fun configureLocale() {
        LocaleContextHolder.INSTANCE.configure(LocaleContext(RuntimeEnvironment.getApplication(), Locale.ROOT))
    }

    /**
     * The "day" format has two conditional entries: date-only values first, then a catch-all. The
     * template double evaluates x * 2. Parsing uses Gson with the module's type adapters
     * registered on the builder.
     */
    private val spec: LayoutSpecification = registerTypeAdapters(GsonBuilder()).create().fromJson(
        """{
          "dateFormats": {"day": [
            {"conditional": "isDateOnlyDate", "dateFormat": {"pattern": "d.M.yyyy"}},
            {"conditional": true, "dateFormat": {"pattern": "yyyy-MM-dd HH:mm"}}
          ]},
          "templates": {"double": {"parameters": ["x"], "expression": "x * 2"}}
        }""",
        LayoutSpecification::class.java
    )

    /**
     * Kotlin's map plus lets later maps win on key clashes, so the fixtures at the end override
     * any same-named function or macro. self.items holds n values 1, 3 and 0.
     */
    private val names: Map<String, Any?> = makeStandardFunctionsMap() + Templates(spec).macros + spec.dateFormats + mapOf(
        "self" to mapOf("a" to mapOf("b" to 1), "items" to listOf(mapOf("n" to 1), mapOf("n" to 3), mapOf("n" to 0))),
        "noon" to SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse("2024-03-05 12:30"),
    )

    /**
     * Being lazy, the context is first built inside a test, after configureLocale has run. The
     * spec and names properties, by contrast, are built when the class is constructed.
     */
    private val context by lazy {
        DefaultContext(
        AssetAccess.fromAssetPack(AssetPack.noAssetPack()),
        DateFormatters.makeFromLayoutSpec(spec),
        Fonts(emptyList()),
        ValueScaler(2.0, 1.5),
        MapNamespace(names),
            TypefaceMetrics(),
        )
    }

    private fun eval(expression: String): Any? = evaluate(ExpressionParser(expression).parse(), context)

    /**
     * Passes only if evaluation throws an exception of type E; the reified type lets the is-check
     * run at runtime. fail throws AssertionError, which is not an Exception, so it escapes the
     * catch instead of passing as the expected error.
     */
    private inline fun <reified E : Exception> assertFails(expression: String) {
        try {
            eval(expression)
            fail("$expression should fail with ${E::class.simpleName}")
        } catch (e: Exception) {
            assertTrue("$expression threw $e", e is E)
        }
    }

    @Test
    fun evaluatesReferencesOperatorsAndUnits() {
        // Precedence: 1 + 2 * 3 = 7, while the parentheses give (1 + 2) * 3 = 9.
        assertEquals(7, eval("self.a.b + 2 * 3"))
        assertEquals(9, eval("(self.a.b + 2) * 3"))
        // Integer division truncates 7 / 2 to 3, while mixing in a double widens 1 + 2.5 to 3.5.
        assertEquals(3, eval("7 / 2"))
        assertEquals(3.5, eval("1 + 2.5"))
        assertEquals(-2, eval("-3 + 1"))
        // Indexing is zero-based: items[1] is the entry with n = 3.
        assertEquals(3, eval("self.items[1].n"))
        assertEquals("x", eval("self.missing ?? 'x'"))
        assertEquals(true, eval("'a' + \"b\" == 'ab' && 2 >= 1.5 && 1 != 2"))
        // && short-circuits, so the missing chain on the right is never evaluated and raises no
        // error.
        assertEquals(false, eval("false && self.missing.deeper.name"))
        // ?. yields null for a missing value, whether under self or as an unbound top-level name,
        // where plain missing.name fails.
        assertNull(eval("self.missing?.name"))
        assertNull(eval("missing?.name"))
        // 8px at scale 2 is 4dp; 10sp at text scale 1.5 is 15dp
        assertEquals(4.0, eval("8px"))
        assertEquals(15.0, eval("10sp"))
    }

    @Test
    fun runsMacrosAndTemplates() {
        // if returns its third argument when the condition is false. optMap returns null for a
        // missing input; otherwise it binds the input as optValue, so 5 gives 6.
        assertEquals("b", eval("if(1 > 2, 'a', 'b')"))
        assertNull(eval("optMap(self.missing, optValue + 1)"))
        assertEquals(6, eval("optMap(5, optValue + 1)"))
        // lastWhere binds each item as element and returns the last match. Of n = 1, 3 and 0 only
        // 3 exceeds 1, and with no match the result is null.
        assertEquals(3, eval("lastWhere(self.items, element.n > 1).n"))
        assertNull(eval("lastWhere(self.items, element.n > 5)"))
        // noon carries a time, so the isDateOnlyDate entry is passed over and the pattern with
        // hours and minutes applies.
        assertEquals("2024-03-05 12:30", eval("dateFormat(noon, 'day')"))
        // The template double binds x to 21 and evaluates x * 2.
        assertEquals(42, eval("double(21)"))
    }

    @Test
    fun runsStandardFunctions() {
        // zeroPad pads 7 to three digits. round takes halves away from zero. max, floor and round
        // return doubles, while int turns 2.0 back into an integer.
        assertEquals("007", eval("zeroPad(7, 3)"))
        assertEquals(3.0, eval("round(2.5)"))
        assertEquals(-3.0, eval("round(-2.5)"))
        assertEquals(4.0, eval("max(1, 4)"))
        assertEquals(2.0, eval("floor(2.7)"))
        assertEquals(2, eval("int(2.0)"))
        assertEquals("ABC", eval("uppercase('abc')"))
        assertEquals(true, eval("isEmpty('') && isNil(self.missing) && isOdd(3) && not(isEven(3))"))
        assertEquals(3, eval("length(self.items)"))
        assertEquals(1, eval("getAttr(self.a, 'b')"))
        assertEquals(TextAlignment.CENTER, eval("textAlignment('center')"))
        assertEquals(true, eval("areSameDay(noon, noon) && not(isToday(noon))"))
        // Alpha 0.5 is 127.5 of 255, rounded to 0x80, and the same colour serves both light and
        // dark. colorLightDark keeps its two colours as the light and dark variants, each with
        // full alpha.
        assertEquals(DisplayColorVariants(0x80ff0000.toInt(), 0x80ff0000.toInt()), eval("colorWithAlpha('#ff0000', 0.5)"))
        assertEquals(DisplayColorVariants(0xff000000.toInt(), 0xffffffff.toInt()), eval("colorLightDark('#000000', '#ffffff')"))
    }

    @Test
    fun reportsErrors() {
        // An unbound top-level name gives MissingReferenceValue, but arithmetic on a missing
        // member of self gives MissingValue. A string plus a number, or && on a number, is
        // InvalidOperation.
        assertFails<EvaluationError.MissingReferenceValue>("missing.name")
        assertFails<EvaluationError.InvalidOperation>("'a' + 1")
        assertFails<EvaluationError.InvalidOperation>("1 && true")
        assertFails<EvaluationError.MissingValue>("self.missing + 1")
        // Index 3 is one past the last of three items, and negative indices are not counted from
        // the end.
        assertFails<EvaluationError.IndexOutOfBounds>("self.items[3]")
        assertFails<EvaluationError.IndexOutOfBounds>("self.items[-1]")
        // Calling a number as if it were a function is BadType.
        assertFails<EvaluationError.BadType>("self.a.b(1)")
        // Function-level failures come as RunError: a wrong argument count, or arguments that
        // cannot convert, such as 1 as if's condition or a number for uppercase.
        assertFails<RunError.BadNumberOfArguments>("zeroPad(1)")
        assertFails<RunError.ParameterConversionFailure>("if(1, 2, 3)")
        assertFails<RunError.ParameterConversionFailure>("uppercase(1)")
        // Incomplete input fails while parsing, which happens inside eval, so assertFails catches
        // it as well.
        assertFails<ExpressionParseError>("1 +")
        assertFails<ExpressionParseError>("(1")
        try {
            // evaluateConditional demands a boolean result, and the number 1 raises
            // BadExpressionType.
            evaluateConditional(ExpressionParser("1").parse(), context)
            fail()
        } catch (e: EvaluationError.BadExpressionType) {
        }
    }
}
