package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

/**
 * Luo uuden screen id:n analytiikalle aina kun käyttäjä siirtyy uuteen näkymään.
 */
internal class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener {

    /**
     * Each navigation sets "ScreenId" to a fresh random UUID, so two screen visits never get the
     * same id.
     */
    override fun onUserNavigatedToNewScreen() {
        val id = UUID.randomUUID().toString()
        LibraryAnalytics.addExternalAttributes(mapOf(Pair("ScreenId", id)))
    }

}
