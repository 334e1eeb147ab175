package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh of the main screen: a pull asks for an issue sync, and the spinner follows the
 * sync's state as the RemoteDataUpdateCoordinator reports it.
 */
class RemoteDataUpdatingIndicatorController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val issueSync: IssueSync,
) {
    private val coordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
    private val listener: (Boolean) -> Unit = { updating ->
        swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = updating }
    }

    init {
        coordinator.listen(swipeRefreshLayout.context)
        coordinator.addListener(listener)
        swipeRefreshLayout.isRefreshing = coordinator.isUpdating
        swipeRefreshLayout.setOnRefreshListener {
            issueSync.syncIssues(null)
        }
    }

    fun dispose() {
        coordinator.removeListener(listener)
    }
}
