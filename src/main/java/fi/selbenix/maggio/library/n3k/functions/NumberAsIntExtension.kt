/*
 * Lets any value, null included, call numberAsInt as an extension.
 */
package fi.selbenix.maggio.library.n3k.functions

fun Any?.numberAsInt(): Int? = numberAsInt(this)
