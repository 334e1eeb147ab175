/*
 * Gestures for analytics events; the constant's name becomes the attribute value.
 */
package fi.selbenix.maggio.library.event

enum class Gesture {
    NONE,
    TAP,
    LEFT_SWIPE,
    RIGHT_SWIPE
}
