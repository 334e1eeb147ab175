package fi.selbenix.maggio.library.news

/**
 * The process-wide NewsFeedProviderFactory, set at app start when the app has news.
 */
object NewsFeedProviderFactoryHolder {
    private var factory: NewsFeedProviderFactory? = null

    fun getFactory(): NewsFeedProviderFactory? = factory

    fun setFactory(factory: NewsFeedProviderFactory?) {
        this.factory = factory
    }
}
