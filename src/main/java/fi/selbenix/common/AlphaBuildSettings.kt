package fi.selbenix.common

/**
 * Whether alpha (debug mode) features are on for this process.
 */
object AlphaBuildSettings {
    @Volatile
    private var alphaBuild = false

    fun isAlphaBuild(): Boolean = alphaBuild

    fun setIsAlphaBuild(isAlphaBuild: Boolean) {
        alphaBuild = isAlphaBuild
    }
}
