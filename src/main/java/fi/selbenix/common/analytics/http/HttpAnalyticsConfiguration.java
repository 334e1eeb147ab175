package fi.selbenix.common.analytics.http;

/**
 * The "http analytics" block of the app config (Gson model). No field of it is read yet.
 */
public class HttpAnalyticsConfiguration {
}
