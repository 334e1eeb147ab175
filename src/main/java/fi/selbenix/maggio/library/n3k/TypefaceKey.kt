/*
 * Identifies a typeface by name, weight and style, compared by value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FontStyle

data class TypefaceKey(val name: String, val weight: Int, val style: FontStyle)
