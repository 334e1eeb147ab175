package fi.selbenix.maggio.library.ui.config.colors

/**
 * Reader colours parsed from the app config.
 */
data class ReaderColorConfiguration(
    val activeSpreadTintColor: Int,
)
