package fi.selbenix.maggio.library

/**
 * Launch state of the app. AuthorUtils switches on the ordinals: RECOVERABLE_ERROR must stay 3
 * and OK 4.
 */
enum class AppState {
    UNINITIALIZED,
    WAITING,
    SD_CARD_MISSING,
    RECOVERABLE_ERROR,
    OK
}
