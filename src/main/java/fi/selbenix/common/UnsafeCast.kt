package fi.selbenix.common

/**
 * An unchecked cast to the type the caller expects.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T
