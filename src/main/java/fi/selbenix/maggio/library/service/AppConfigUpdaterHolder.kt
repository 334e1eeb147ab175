/*
 * Holds one updater set by configure, and the last call wins. appConfigUpdater throws
 * IllegalStateException until configure has been called.
 */
package fi.selbenix.maggio.library.service

object AppConfigUpdaterHolder {
    private var updater: AppConfigUpdater? = null

    fun configure(appConfigUpdater: AppConfigUpdater) {
        updater = appConfigUpdater
    }

    fun appConfigUpdater(): AppConfigUpdater =
        updater ?: throw IllegalStateException("AppConfigUpdaterHolder is not configured")
}
