package fi.selbenix.maggio.library

/**
 * Launch steps; the value is the progress (out of 100) reached when the step is done.
 */
enum class LaunchCompletedSteps(val value: Int) {
    APP_CONFIG_SYNCED(40),
    ASSET_PACK_DOWNLOADED(70),
    USER_TOKEN_RECEIVED(90),
    APP_READY_TO_LAUNCH(100)
}
