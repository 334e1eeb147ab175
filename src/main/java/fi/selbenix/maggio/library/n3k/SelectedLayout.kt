/*
 * Result of choosing a layout: either a carried ItemLayout, or one of the Ignore and NotFound
 * singletons.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout

sealed class SelectedLayout {
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object Ignore : SelectedLayout()
    object NotFound : SelectedLayout()
}
