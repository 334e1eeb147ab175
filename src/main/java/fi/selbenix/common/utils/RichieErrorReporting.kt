/*
 * Global forwarder to one configurable ErrorReporting. Each call reads the current reporter once
 * and passes its arguments through unchanged, or drops them while none is set. configure may be
 * called again to swap the reporter, or with null to stop reporting.
 */
package fi.selbenix.common.utils

/**
 * Forwards error reports to the configured [ErrorReporting]; does nothing before configure.
 */
object RichieErrorReporting {
    /**
     * Volatile, so a reporter set on one thread is seen by calls made on other threads.
     */
    @Volatile
    private var reporting: ErrorReporting? = null

    fun configure(errorReporting: ErrorReporting?) {
        reporting = errorReporting
    }

    fun addBreadcrumb(message: String) {
        reporting?.addBreadcrumb(message)
    }

    fun sendErrorReport(throwable: Throwable) {
        reporting?.sendErrorReport(throwable)
    }

    fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?) {
        reporting?.sendErrorReport(throwable, contextTitle, context)
    }

    fun sendErrorReport(message: String) {
        reporting?.sendErrorReport(message)
    }

    fun sendErrorReport(message: String, contextTitle: String?, context: Any?) {
        reporting?.sendErrorReport(message, contextTitle, context)
    }
}
