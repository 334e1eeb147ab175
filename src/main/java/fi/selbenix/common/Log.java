/*
 * A static logger that filters messages by a global numeric level and prefixes each line with the
 * calling class, method, line and thread name. Every public entry point goes through log, which
 * drops messages whose level number is above Log.level. The rest go on to performLog, which prints
 * to standard output or passes the line to android.util.Log under a fixed tag. LogMessage lets
 * callers put off building text until the level check passes, and most format overloads skip
 * String.format when their level is off.
 */
package fi.selbenix.common;

/**
 * A class that simply logs messages.
 */
@SuppressWarnings("WeakerAccess")
public class Log {
    /**
     * When true, performLog prints to System.out, prefixed by the level name, instead of calling
     * android.util.Log.
     */
    public static boolean useDefaultJavaLogging;

    /**
     * This is the highest level that is emitted, and lower numbers are more severe. The default
     * WARN (3) lets ERROR (2) and WARN (3) through and drops INFO, DEBUG and VERBOSE. Any value
     * below 2 silences everything.
     */
    public static int level = Level.WARN;

    // Convenient constants
    public static class Level {
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }

    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    // Interface for using blocks to get messages

    public interface LogMessage {
        String message();
    }

    // Actual logging functions. Messages can be passed as strings or as LogMessage objects when
    // runtime performance cost is higher of constructing logging messages itself. Also throwables
    // can be passed and will be logged with message. If neither a message nor a throwable is
    // given, "(null)" is logged.

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void verbose(String message) {
        log(Level.VERBOSE, message, null);
    }

    public static void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    public static void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public static void error(Throwable throwable) {
        log(Level.ERROR, null, throwable);
    }

    public static void warn(Throwable throwable) {
        log(Level.WARN, null, throwable);
    }

    public static void debug(Throwable throwable) {
        log(Level.DEBUG, null, throwable);
    }

    public static void error(LogMessage messageBlock) {
        log(Level.ERROR, messageBlock);
    }

    public static void warn(LogMessage messageBlock) {
        log(Level.WARN, messageBlock);
    }

    public static void info(LogMessage messageBlock) {
        log(Level.INFO, messageBlock);
    }

    public static void debug(LogMessage messageBlock) {
        log(Level.DEBUG, messageBlock);
    }

    public static void verbose(LogMessage messageBlock) {
        log(Level.VERBOSE, messageBlock);
    }

    public static void log(int level, String message, Throwable throwable) {
        if ((message == null) && (null == throwable)) {
            message = "(null)";
        }

        if (level > Log.level)
            return;

        performLog(level, message, throwable, 0);
    }

    /**
     * depth adds extra frames to skip when finding the caller, so a wrapper one call deeper can
     * pass 1 and report its own caller. With 0 it behaves like the three-argument overload.
     */
    public static void log(int level, String message, Throwable throwable, int depth) {
        if ((message == null) && (null == throwable)) {
            message = "(null)";
        }

        if (level > Log.level)
            return;

        performLog(level, message, throwable, depth);
    }

    /**
     * The level check runs before message(), so a disabled level never builds the text. A null
     * block logs nothing, unlike a null String with no throwable, which becomes "(null)".
     */
    private static void log(int level, LogMessage messageBlock) {
        if (messageBlock == null)
            return;

        if (level > Log.level)
            return;

        String message = messageBlock.message();
        performLog(level, message, null, 0);
    }

    private static void performLog(int level, String message, Throwable throwable, int stackDepth) {
        // The caller is read at a fixed stack index plus stackDepth, so every entry point must
        // reach here through the same number of calls. An extra wrapper layer shifts the reported
        // class, method and line.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[stackDepth + 5];
        String threadName = Thread.currentThread().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(caller.getClassName())
                .append(".").append(caller.getMethodName())
                .append(":").append(caller.getLineNumber())
                .append(" (").append(threadName).append(")]");
        String formatMessage = sb.toString();
        String formatThrowable = null;
        if (throwable != null) {
            try {
                // If the Android call throws a RuntimeException, the code falls back to toString,
                // which gives only the class and message without the stack frames.
                formatThrowable = android.util.Log.getStackTraceString(throwable);
            } catch (RuntimeException rte) {
                // Fall back to the throwable's own description.
                formatThrowable = throwable.toString();
            }
            // With both present, the text reads "message, trace", for example "Save failed,
            // java.io.IOException: ..." followed by the frames.
            if (message == null) {
                message = formatThrowable;
            } else {
                message += ", " + formatThrowable;
            }
        }
        formatMessage += " ";
        formatMessage += message;

        // Print to standard output instead of android.util.Log when requested
        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(level) + " " + formatMessage);
            return;
        } else {
            // Levels outside 2 to 6 are silently dropped in this branch, while the System.out
            // branch prints them with the UNKNOWN prefix.
            switch (level) {
                case Level.ERROR:
                    android.util.Log.e("RICHIE", formatMessage);
                    break;
                case Level.WARN:
                    android.util.Log.w("RICHIE", formatMessage);
                    break;
                case Level.INFO:
                    android.util.Log.i("RICHIE", formatMessage);
                    break;
                case Level.DEBUG:
                    android.util.Log.d("RICHIE", formatMessage);
                    break;
                case Level.VERBOSE:
                    android.util.Log.v("RICHIE", formatMessage);
                    break;
                default:
                    break;
            }
        }
    }

    private static String getLevelDescription(int level) {
        String levelDescription = "UNKNOWN";
        switch (level) {
            case Level.ERROR:
                levelDescription = "ERROR";
                break;
            case Level.WARN:
                levelDescription = "WARN";
                break;
            case Level.INFO:
                levelDescription = "INFO";
                break;
            case Level.DEBUG:
                levelDescription = "DEBUG";
                break;
            case Level.VERBOSE:
                levelDescription = "VERBOSE";
                break;

            default:
                break;
        }

        return levelDescription;
    }

    /**
     * Unlike the other format overloads, error has no level guard, so String.format always runs
     * even when log then discards the result because the level is below 2.
     */
    public static void error(String format, Object... params) {
        log(Level.ERROR, String.format(format, params), null);
    }

    /**
     * A call such as warn("failed %s", e) with a single Throwable binds to warn(String, Throwable)
     * instead. In that case %s is left unformatted and the trace is appended.
     */
    public static void warn(String format, Object... params) {
        if (Log.level >= Level.WARN) {
            log(Level.WARN, String.format(format, params), null);
        }
    }

    public static void info(String format, Object... params) {
        if (Log.level >= Level.INFO) {
            log(Level.INFO, String.format(format, params), null);
        }
    }

    public static void debug(String format, Object... params) {
        if (Log.isDebug()) {
            log(Level.DEBUG, String.format(format, params), null);
        }
    }

    public static void verbose(String format, Object... params) {
        if (Log.isVerbose()) {
            log(Level.VERBOSE, String.format(format, params), null);
        }
    }
}
