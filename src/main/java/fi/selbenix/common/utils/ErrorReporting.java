package fi.selbenix.common.utils;

/**
 * Sends error reports and breadcrumbs to a crash reporting service.
 */
public interface ErrorReporting {
    void addBreadcrumb(String message);

    void sendErrorReport(Throwable throwable);

    void sendErrorReport(Throwable throwable, String contextTitle, Object context);

    void sendErrorReport(String message);

    void sendErrorReport(String message, String contextTitle, Object context);
}
