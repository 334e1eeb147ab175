/*
 * Plain value holder for three Double measurements, with data-class equality and copy.
 */
package fi.selbenix.maggio.library.n3k

data class Columns(
    val width: Double,
    val separator: Double,
    val sides: Double,
)
