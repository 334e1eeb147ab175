/*
 * Gives the density-based dp-to-pixel conversion as a Double extension.
 */
package fi.selbenix.maggio.library.n3k

fun Double.dpToPixels(): Double = dpToPixels(this)
