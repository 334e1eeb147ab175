package fi.selbenix.maggio.library.model

/**
 * How an opened news article is closed; the config names a constant in lower case.
 */
enum class ArticleCloseMode(val value: Int) {
    CLOSE_BUTTON(0),
    BACK_BUTTON(1)
}
