package fi.selbenix.common

/**
 * Assertions that throw only while hard assertions are enabled; otherwise they log.
 */
object RAssert {
    @JvmStatic
    var hardAssertionsEnabled: Boolean = false

    @JvmStatic
    fun assert(condition: Boolean) {
        if (condition) return
        if (hardAssertionsEnabled) throw AssertionError("Assertion failed")
        Log.error("Assertion failed", AssertionError("Assertion failed"))
    }
}
