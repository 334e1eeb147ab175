package fi.selbenix.common

import android.view.View

/**
 * One ad view made by an [AdViewProvider].
 */
interface AdViewContainer {
    val view: View?

    fun preload(callback: () -> Unit)
    fun load(callback: () -> Unit)
    fun didAppear()
    fun didDisappear()
    fun dispose()
}
