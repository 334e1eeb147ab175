package fi.selbenix.maggio.library.news

/**
 * Makes the opener that opens articles by id or from search results.
 */
interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}
