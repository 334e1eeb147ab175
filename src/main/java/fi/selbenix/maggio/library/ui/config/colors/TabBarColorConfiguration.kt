package fi.selbenix.maggio.library.ui.config.colors

/**
 * Tab bar colours parsed from the app config.
 */
data class TabBarColorConfiguration(
    val tabBarBackgroundColor: Int,
    val tabBarTintColor: Int,
    val tabBarSelectionViewColor: Int,
    val tabBarSelectedItemTitleColor: Int,
    val tabBarSelectedItemTintColor: Int,
    val tabBarUnselectedItemTintColor: Int,
    val tabBarUnselectedItemTitleColor: Int,
    val tabBarSelectionViewBackgroundColor: Int,
)
