package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * Configurable UI values for the application's tab bar.
 * @property tabBarSelectedIndicatorHeightDP Height of the selected indicator behind the selected item
 * @property tabBarViewTopPaddingDP Tab bar's top padding
 * @property tabBarViewBottomPaddingDP Tab bar's bottom padding
 * @property tabBarSelectedItemTitleStyle a TextViewStyle defining the active tab item's title style
 * @property tabBarUnselectedItemTitleStyle a TextViewStyle defining the inactive tab item's title style
 */
data class AppUiConfiguration(
    val tabBarSelectedIndicatorHeightDP: Int,
    val tabBarViewTopPaddingDP: Int,
    val tabBarViewBottomPaddingDP: Int,
    val tabBarSelectedItemTitleStyle: TextViewStyle,
    val tabBarUnselectedItemTitleStyle: TextViewStyle,
)
