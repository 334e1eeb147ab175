/*
 * Turns news feed provider callbacks into ViewModel snapshots for the news list and hands each one
 * to a Listener. Construction registers with the provider, requests an update, and at once posts a
 * first snapshot, so the listener must be ready before the constructor runs. onDestroy removes the
 * registration. A private state field makes the content-loaded state sticky against later loading
 * or failure results.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider

internal class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProvider,
    private val listener: Listener,
    updateOnlyIfNoContent: Boolean,
) : NewsFeedProvider.NewsFeedUpdateListener {
    private var viewState = ViewState.VIEW_STATE_INITIAL_LOADING

    /**
     * The listener is added before the update is requested, so the result of that update reaches
     * this object.
     */
    init {
        newsFeedProvider.addListener(this)
        newsFeedProvider.updateOnlyIfNoContent(updateOnlyIfNoContent)

        postInitialViewModel()
    }

    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    /**
     * The url is not used. A null feed counts as a failed load.
     */
    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val newViewState =
            if (feed != null) ViewState.VIEW_STATE_CONTENT_LOADED else ViewState.VIEW_STATE_LOADING_FAILED

        postViewModelUpdate(newViewState, feed)
    }

    private fun postInitialViewModel() {
        // A feed from an earlier successful update is shown at once instead of the loading view.
        newsFeedProvider.lastSuccessfulUpdate?.let {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, it)
        } ?: postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null)
    }

    /**
     * Once content is shown, loading and failure states are dropped, so a later failed update
     * keeps the old feed on screen; a new successful feed still replaces it. Example: after
     * CONTENT_LOADED, a null feed posts nothing.
     */
    private fun postViewModelUpdate(newViewState: ViewState, newsFeed: NewsFeed?) {
        if (viewState == ViewState.VIEW_STATE_CONTENT_LOADED) {
            if (newViewState != ViewState.VIEW_STATE_CONTENT_LOADED) {
                return
            }
        }

        val viewModel =
            when (newViewState) {
                ViewState.VIEW_STATE_INITIAL_LOADING -> ViewModel.newLoadingViewModel()
                ViewState.VIEW_STATE_LOADING_FAILED -> ViewModel.newLoadingFailedViewModel()
                ViewState.VIEW_STATE_CONTENT_LOADED -> ViewModel.newLoadedViewModel(newsFeed)
            }

        viewState = newViewState
        listener.onViewModelUpdate(viewModel)
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED,
    }

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }
}
