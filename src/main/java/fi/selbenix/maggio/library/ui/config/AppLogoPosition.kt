package fi.selbenix.maggio.library.ui.config

/**
 * Where the app logo sits in the swiper's tab bar; AppConfig parses it from "app_logo_position".
 */
enum class AppLogoPosition {
    LEFT,
    CENTER,
}
