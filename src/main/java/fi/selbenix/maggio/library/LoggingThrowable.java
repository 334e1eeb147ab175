/*
 * Builds a Throwable whose message names the wrapped cause, e.g. ("load failed", IOException
 * "timeout") gives "load failed (class java.io.IOException: timeout)", reusing the cause's stack
 * trace.
 */
package fi.selbenix.maggio.library;

public class LoggingThrowable extends Throwable {
    public LoggingThrowable(String message, Throwable throwable) {
        super(message + (throwable != null
                ? " (" + throwable.getClass().toString() + ": " + throwable.getMessage() + ")"
                : " (no exception)"));

        if (throwable != null) {
            setStackTrace(throwable.getStackTrace());
        } else {
            // With no cause, the stack trace captured here points at the constructor's caller
            // chain.
            setStackTrace(new Throwable().getStackTrace());
        }
    }
}
