package fi.selbenix.common.privacypolicy

import java.lang.ref.WeakReference

/**
 * Holds the current consent view presenter. Held weakly: the presenter belongs to an activity.
 */
object CmpPresentationHelperHolder {
    private var helper: WeakReference<CmpPresentationHelper>? = null

    fun setPresentationHelper(presentationHelper: CmpPresentationHelper?) {
        helper = presentationHelper?.let { WeakReference(it) }
    }

    fun getPresentationHelper(): CmpPresentationHelper? = helper?.get()
}
