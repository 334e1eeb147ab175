package fi.selbenix.maggio.library

/**
 * Runs work at once when the app is launched (state OK), else holds it until the state becomes OK.
 */
class AppStateExecutor : MaggioStandalone.AppStateListener {

    private val pending = mutableListOf<() -> Unit>()

    fun execute(work: () -> Unit) {
        if (MaggioStandalone.state == AppState.OK) {
            work()
            return
        }
        pending.add(work)
        MaggioStandalone.addAppStateListener(this)
    }

    override fun onAppStateChanged(state: AppState, errorCode: String?) {
        if (state != AppState.OK) {
            return
        }
        MaggioStandalone.removeAppStateListener(this)
        val work = pending.toList()
        pending.clear()
        work.forEach { it() }
    }
}
