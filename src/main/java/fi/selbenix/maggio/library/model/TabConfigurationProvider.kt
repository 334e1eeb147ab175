package fi.selbenix.maggio.library.model

/**
 * Gives the tabs currently shown, in page order.
 */
interface TabConfigurationProvider {
    val currentTabConfigurations: List<TabConfiguration>?
}
