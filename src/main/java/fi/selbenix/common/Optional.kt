package fi.selbenix.common

/**
 * A value that may be absent, so that absence itself can be passed on as a value.
 */
class Optional<T>(val value: T?)
