package fi.selbenix.common.promise

/**
 * Holds one value that may be set later. get() returns it or null; get(callback) calls back at
 * once when set, else when it is first set. Setting again replaces the value.
 */
class ProviderSingleWrapper<T> {
    private var value: T? = null
    private val pending = mutableListOf<(T) -> Unit>()

    fun get(): T? = synchronized(this) { value }

    fun get(callback: (T) -> Unit) {
        val current = synchronized(this) {
            value ?: run { pending.add(callback); return }
        }
        callback(current)
    }

    fun set(newValue: T) {
        val callbacks = synchronized(this) {
            value = newValue
            pending.toList().also { pending.clear() }
        }
        callbacks.forEach { it(newValue) }
    }
}
