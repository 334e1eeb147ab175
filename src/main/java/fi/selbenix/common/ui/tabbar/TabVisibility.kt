package fi.selbenix.common.ui.tabbar

/**
 * Implemented by tab fragments that want to know when their tab is selected.
 */
interface TabVisibility {
    fun onTabDidBecomeVisible()
}
