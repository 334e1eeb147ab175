package fi.selbenix.maggio.library.ui.config

/**
 * How the swiper shows its tabs: AUTO picks the compact menu navigator when the device and logo
 * allow it, TABBED always uses the sliding tabs and MENU always uses the menu navigator.
 */
enum class NavigationMode {
    AUTO,
    TABBED,
    MENU,
}
