/*
 * Formats an integer as a decimal string left-padded with zeros to a minimum width, exposed as a
 * two-argument expression function whose arguments are the number and then the width.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

private fun zeroPad(i: Int, numDigits: Int): String {
    // The width is spliced into the pattern, so 7 with width 3 gives "007", 1234 with width 3
    // stays "1234", and -7 with width 3 gives "-07".
    return String.format("%0${numDigits}d", i)
}

val zeroPadFunc: AnyFunc = object : AnyFunc {
    override fun run(args: List<Any?>): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        // A conversion failure reports the index of the argument that could not be read as a
        // number.
        val number = numberAsInt(args[0]) ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
        val numDigits = numberAsInt(args[1])?.toInt() ?: throw RunError.ParameterConversionFailure(1, args[1], Int::class.toString())
        return zeroPad(number.toInt(), numDigits)
    }
}
