package fi.selbenix.maggio.library.model

/**
 * Pinning (TabConfiguration.getPinning) of the special tabs _bookmarks_, _downloads_ and _settings_.
 */
data class SpecialTabsConfiguration(
    val bookmarksPinning: Int,
    val downloadsPinning: Int,
    val settingsPinning: Int
)
