/*
 * Defines the tree that a layout expression parses into and the recursive-descent parser that
 * builds it. ExpressionParser walks the text with one shared cursor, pos. parseLevel climbs the
 * operator table from loosest to tightest, parseUnary handles a leading minus, and parsePrimary
 * reads parentheses, numbers, quoted strings and references, whose specifier chains are read
 * recursively. Each helper skips whitespace itself and leaves pos just after what it consumed. Any
 * mismatch throws ExpressionParseError, naming the cursor position.
 */
package fi.selbenix.common.appconfig.n3k

/** Parsed form of a layout expression, e.g. `self.root.width - 2 * 8dp`. */
sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()
    /**
     * p1 is the left operand and p2 the right one, so `a - b` gives Operation(SUBTRACTION, a, b).
     */
    data class Operation(val op: ExpressionOperator, val p1: ExpressionTreeNode, val p2: ExpressionTreeNode) : ExpressionTreeNode()
}

sealed class ExpressionTreeAtom {
    data class Number(val number: kotlin.Number) : ExpressionTreeAtom()
    data class String(val string: kotlin.String) : ExpressionTreeAtom()
    data class NumberAndUnit(val number: kotlin.Number, val unit: kotlin.String) : ExpressionTreeAtom()
    data class Reference(val reference: ExpressionTreeReference) : ExpressionTreeAtom()
}

/**
 * The specifier is the head of a chain in which each link holds the next, so `a.b[0]` is Name(b)
 * whose specifier is Index(0).
 */
data class ExpressionTreeReference(val name: String, val specifier: ExpressionTreeReferenceSpecifier?)

/** What follows a name: `.name`, `(arguments)` or `[index]`; `?` after one marks it optional. */
sealed class ExpressionTreeReferenceSpecifier {
    abstract val optional: Boolean
    abstract val specifier: ExpressionTreeReferenceSpecifier?
    val isOptional: Boolean
        get() = optional

    data class Name(val name: String, override val optional: Boolean, override val specifier: ExpressionTreeReferenceSpecifier?) : ExpressionTreeReferenceSpecifier()
    data class Call(val parameters: List<ExpressionTreeNode>, override val optional: Boolean, override val specifier: ExpressionTreeReferenceSpecifier?) : ExpressionTreeReferenceSpecifier()
    data class Index(val value: ExpressionTreeNode, override val optional: Boolean, override val specifier: ExpressionTreeReferenceSpecifier?) : ExpressionTreeReferenceSpecifier()
}

enum class ExpressionOperator(val symbol: String) {
    ADDITION("+"), SUBTRACTION("-"), MULTIPLICATION("*"), DIVISION("/"),
    EQUALS("=="), NOT_EQUALS("!="), LT("<"), LTE("<="), GT(">"), GTE(">="),
    AND("&&"), OR("||"), NIL_COALESCE("??"),
}

class ExpressionParseError(message: String) : Exception(message)

/**
 * Parses the expression language of the layout JSON. Binding strength, loosest first:
 * `??`, `||`, `&&`, `== !=`, `< <= > >=`, `+ -`, `* /`, unary minus, then references with their
 * specifiers. Numbers may carry a unit (`8dp`, `12px`); strings are quoted with ' or ".
 */
class ExpressionParser(private val text: String) {
    /**
     * Index of the next unread character of text; every helper reads from it and advances it.
     */
    private var pos = 0

    fun parse(): ExpressionTreeNode {
        // Level 0 is the loosest operator group, so this call reads a whole expression.
        val node = parseLevel(0)
        skipSpace()
        // Trailing text is rejected, e.g. `1 2` stops after the 1 and fails on the 2.
        if (pos < text.length) fail("Unexpected '${text[pos]}'")
        return node
    }

    /**
     * Order matters twice: list position sets binding strength, and within a group LTE and GTE
     * come before LT and GT, so that startsWith matches `<=` whole instead of `<` followed by a
     * stray `=`.
     */
    private val levels: List<List<ExpressionOperator>> = listOf(
        listOf(ExpressionOperator.NIL_COALESCE),
        listOf(ExpressionOperator.OR),
        listOf(ExpressionOperator.AND),
        listOf(ExpressionOperator.EQUALS, ExpressionOperator.NOT_EQUALS),
        listOf(ExpressionOperator.LTE, ExpressionOperator.GTE, ExpressionOperator.LT, ExpressionOperator.GT),
        listOf(ExpressionOperator.ADDITION, ExpressionOperator.SUBTRACTION),
        listOf(ExpressionOperator.MULTIPLICATION, ExpressionOperator.DIVISION),
    )

    private fun parseLevel(level: Int): ExpressionTreeNode {
        // Past the last group, the operand is a unary expression.
        if (level == levels.size) return parseUnary()
        var left = parseLevel(level + 1)
        while (true) {
            skipSpace()
            // When no operator of this group is at the cursor, the loop ends and returns what has
            // been built so far.
            val op = levels[level].firstOrNull { text.startsWith(it.symbol, pos) } ?: return left
            pos += op.symbol.length
            // `??` is right-associative, the others left-associative.
            val right = if (op == ExpressionOperator.NIL_COALESCE) parseLevel(level) else parseLevel(level + 1)
            // Folding into left makes `8 - 2 - 1` parse as (8 - 2) - 1 = 5.
            left = ExpressionTreeNode.Operation(op, left, right)
        }
    }

    private fun parseUnary(): ExpressionTreeNode {
        skipSpace()
        if (peek() == '-') {
            pos++
            skipSpace()
            // A minus before digits, even with spaces between, becomes a negative literal, so
            // `-8dp` is NumberAndUnit(-8, "dp") rather than an operation.
            if (peek()?.isDigit() == true) {
                return when (val atom = number()) {
                    is ExpressionTreeAtom.Number -> atom(ExpressionTreeAtom.Number(negate(atom.number)))
                    is ExpressionTreeAtom.NumberAndUnit -> atom(ExpressionTreeAtom.NumberAndUnit(negate(atom.number), atom.unit))
                    else -> atom(atom)
                }
            }
            // Any other operand is negated as 0 minus it, and the recursive call allows `--x`.
            return ExpressionTreeNode.Operation(ExpressionOperator.SUBTRACTION, atom(ExpressionTreeAtom.Number(0)), parseUnary())
        }
        return parsePrimary()
    }

    private fun parsePrimary(): ExpressionTreeNode {
        skipSpace()
        // fail returns Nothing, so it can stand on the right of the elvis.
        val c = peek() ?: fail("Unexpected end of expression")
        return when {
            c == '(' -> {
                pos++
                val inner = parseLevel(0)
                expect(')')
                inner
            }
            c.isDigit() -> atom(number())
            c == '\'' || c == '"' -> atom(ExpressionTreeAtom.String(string(c)))
            // Names start with a letter or underscore, because digits were already taken by the
            // branch above.
            c.isLetter() || c == '_' -> atom(ExpressionTreeAtom.Reference(reference()))
            else -> fail("Unexpected '$c'")
        }
    }

    /** A `?` after a specifier marks it optional; after the root name it marks the first specifier. */
    private fun reference(): ExpressionTreeReference {
        val name = identifier()
        val rootOptional = question()
        val specifier = specifier()
        // `a?.b` gives Name(b, optional = true); a `?` after a name with no specifier is never
        // consumed by question().
        return ExpressionTreeReference(name, if (rootOptional) specifier?.let(::optional) else specifier)
    }

    private fun optional(specifier: ExpressionTreeReferenceSpecifier): ExpressionTreeReferenceSpecifier = when (specifier) {
        is ExpressionTreeReferenceSpecifier.Name -> specifier.copy(optional = true)
        is ExpressionTreeReferenceSpecifier.Call -> specifier.copy(optional = true)
        is ExpressionTreeReferenceSpecifier.Index -> specifier.copy(optional = true)
    }

    private fun question(): Boolean {
        val start = pos
        skipSpace()
        // A `?` counts only when `.`, `(` or `[` follows it, so `a ?? b` is left for the
        // NIL_COALESCE operator.
        if (peek() == '?' && text.getOrNull(pos + 1) in listOf('.', '(', '[')) {
            pos++
            return true
        }
        // Restores the cursor, including any whitespace skipped, when no marker was found.
        pos = start
        return false
    }

    private fun specifier(): ExpressionTreeReferenceSpecifier? {
        val start = pos
        skipSpace()
        return when (peek()) {
            '.' -> {
                pos++
                skipSpace()
                val name = identifier()
                // question() reads a `?` right after this specifier, then the recursive
                // specifier() reads the rest of the chain.
                ExpressionTreeReferenceSpecifier.Name(name, question(), specifier())
            }
            '(' -> {
                pos++
                val parameters = mutableListOf<ExpressionTreeNode>()
                skipSpace()
                // An empty `()` gives a Call with no parameters; otherwise, after each parameter,
                // the check `pos++ >= 0` holds for any cursor and only consumes the comma.
                if (peek() != ')') {
                    do {
                        parameters.add(parseLevel(0))
                        skipSpace()
                    } while (peek() == ',' && pos++ >= 0)
                }
                expect(')')
                ExpressionTreeReferenceSpecifier.Call(parameters, question(), specifier())
            }
            '[' -> {
                pos++
                val index = parseLevel(0)
                expect(']')
                ExpressionTreeReferenceSpecifier.Index(index, question(), specifier())
            }
            else -> {
                // Not a specifier, so the cursor goes back and the operator loop sees the text
                // unchanged.
                pos = start
                null
            }
        }
    }

    private fun number(): ExpressionTreeAtom {
        val start = pos
        while (peek()?.isDigit() == true) pos++
        var isDouble = false
        // A dot counts only when a digit follows, so `2.5dp` reads as 2.5 with unit "dp", while
        // `2.x` stops before the dot.
        if (peek() == '.' && text.getOrNull(pos + 1)?.isDigit() == true) {
            isDouble = true
            pos++
            while (peek()?.isDigit() == true) pos++
        }
        val digits = text.substring(start, pos)
        // Integer text too large for Int, e.g. `3000000000`, falls back to Double.
        val number: Number = if (isDouble) digits.toDouble() else digits.toIntOrNull() ?: digits.toDouble()
        val unitStart = pos
        // Only letters directly after the digits form the unit, e.g. `12px`; a space ends the
        // number.
        while (peek()?.isLetter() == true) pos++
        val unit = text.substring(unitStart, pos)
        return if (unit.isEmpty()) ExpressionTreeAtom.Number(number) else ExpressionTreeAtom.NumberAndUnit(number, unit)
    }

    private fun string(quote: Char): String {
        pos++
        val sb = StringBuilder()
        while (true) {
            val c = peek() ?: fail("Unterminated string")
            pos++
            when (c) {
                quote -> return sb.toString()
                '\\' -> {
                    // A backslash takes the next character as is, except that `n` becomes a
                    // newline, e.g. `\'` yields a quote inside a '-quoted string.
                    val escaped = peek() ?: fail("Unterminated string")
                    pos++
                    sb.append(if (escaped == 'n') '\n' else escaped)
                }
                else -> sb.append(c)
            }
        }
    }

    private fun identifier(): String {
        val start = pos
        while (peek()?.let { it.isLetterOrDigit() || it == '_' } == true) pos++
        if (start == pos) fail("Expected a name")
        return text.substring(start, pos)
    }

    /**
     * An Int stays an Int; any other Number is negated as a Double.
     */
    private fun negate(n: Number): Number = if (n is Int) -n else -n.toDouble()

    private fun atom(atom: ExpressionTreeAtom) = ExpressionTreeNode.Atom(atom)

    private fun peek(): Char? = text.getOrNull(pos)

    private fun skipSpace() {
        while (peek()?.isWhitespace() == true) pos++
    }

    private fun expect(c: Char) {
        skipSpace()
        if (peek() != c) fail("Expected '$c'")
        pos++
    }

    /**
     * Returns Nothing, so callers can use it in elvis and when branches; the message carries the
     * cursor and the full text.
     */
    private fun fail(message: String): Nothing = throw ExpressionParseError("$message at $pos in \"$text\"")
}
