package fi.selbenix.common

/**
 * Debug output helpers.
 */
object DebugUtils {
    /**
     * Logs the caller's stack, leaving out this method and the given number of frames below it.
     */
    @JvmStatic
    fun printStackTrace(depth: Int) {
        val frames = Thread.currentThread().stackTrace
        // frames[0] is getStackTrace, frames[1] this method
        val from = (2 + depth).coerceAtMost(frames.size)
        Log.warn(frames.drop(from).joinToString("\n") { "    at $it" })
    }
}
