package fi.selbenix.maggio.library

/**
 * Why the launch failed; the code is shown on the splash screen.
 */
enum class LaunchError(val code: String) {
    UNKNOWN("100"),
    APP_CONFIG_DOWNLOAD_FAILED("101"),
    APP_CONFIG_NOT_VALID("102"),
    USER_TOKEN_DOWNLOAD_FAILED("103")
}
