/*
 * Describes what the news list screen should show as one immutable snapshot: which of the progress
 * bar, failure view and grid are visible, whether the refresh indicator is on, and which feed to
 * show. The constructor is private, so the four companion factories are the only way to build one,
 * and each snapshot is one of the fixed flag combinations they produce.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder

class ViewModel private constructor(
    val isProgressBarVisible: Boolean,
    val isLoadingFailedViewVisible: Boolean,
    val isGridViewVisible: Boolean,
    val isRefreshing: Boolean,
    val newsFeed: NewsFeed?,
) {

    companion object {
        /**
         * The progress bar is hidden while the shared update coordinator reports an update in
         * progress. The value is read once, when the snapshot is created.
         */
        fun newLoadingViewModel(): ViewModel {
            return ViewModel(
                isProgressBarVisible = !RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator.isUpdating,
                isGridViewVisible = false, isLoadingFailedViewVisible = false,
                isRefreshing = false, newsFeed = null,
            )
        }

        fun newLoadingFailedViewModel(): ViewModel {
            return ViewModel(
                isProgressBarVisible = false,
                isLoadingFailedViewVisible = true, isGridViewVisible = false,
                isRefreshing = false, newsFeed = null,
            )
        }

        fun newLoadedViewModel(newsFeed: NewsFeed?): ViewModel {
            return ViewModel(
                isGridViewVisible = true, isProgressBarVisible = false,
                isLoadingFailedViewVisible = false, isRefreshing = false,
                newsFeed = newsFeed,
            )
        }

        /**
         * Keeps the grid visible during a refresh, so the current feed stays on screen under the
         * refresh indicator.
         */
        fun newRefreshingViewModel(newsFeed: NewsFeed?): ViewModel {
            return ViewModel(
                isRefreshing = true, isGridViewVisible = true,
                isProgressBarVisible = false, isLoadingFailedViewVisible = false,
                newsFeed = newsFeed,
            )
        }
    }
}
