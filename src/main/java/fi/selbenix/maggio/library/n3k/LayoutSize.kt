/*
 * Holds a mutable width and height pair, returned by LayoutRect's size accessors.
 */
package fi.selbenix.maggio.library.n3k

data class LayoutSize(var width: Double, var height: Double)
