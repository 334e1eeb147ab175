package fi.selbenix.maggio.library.n3k

/**
 * Rounds the value with the calculator's rounder.
 */
internal class ThrowingStylingItemRounded(private val block: ThrowingStylingItemBlock) : (Any) -> Double {
    /**
     * The value is converted with forceAsDouble before rounding, so raw evaluation results can be
     * passed directly.
     */
    override fun invoke(v: Any): Double = block.calculator.rounder(v.forceAsDouble())
}
