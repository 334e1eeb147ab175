package fi.selbenix.ads

/**
 * The user agent ad and web views use instead of the WebView default; null keeps the default.
 */
object CustomWebViewUserAgentHolder {
    @Volatile
    private var userAgent: String? = null

    fun customWebViewUserAgent(): String? = userAgent
}
