package fi.selbenix.maggio.library.ui

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Knows the screen in front that entitlement alerts are shown in; LibraryActivity sets and clears
 * it.
 */
class EntitlementsAlertsCoordinator {
    private var contextReference: WeakReference<Context>? = null

    fun setContext(context: Context?) {
        contextReference = context?.let { WeakReference(it) }
    }
}

object EntitlementsAlertsCoordinatorHolder {
    val entitlementsAlertsCoordinator = EntitlementsAlertsCoordinator()
}
