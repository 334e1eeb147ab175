/*
 * Levelled logger that appends a stack of context maps to each message. Levels run from 2 for
 * error to 6 for verbose, and a message is dropped when its level is above the threshold, which
 * stays at 5, so verbose messages are always dropped. Context maps are pushed with addContext or
 * addContextKey and removed with popContext or clearContext, and they are flattened into "key:
 * value" pairs after the message. With useLogging false, output goes to standard output instead of
 * Log.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

internal class StylingLog(private val useLogging: Boolean = true) {
    private var context: MutableList<Map<String, Any>> = mutableListOf()
    private var level = 5

    fun debug(message: String, e: Throwable? = null, context: Map<String, Any>? = null) {
        log(5, message, e, context)
    }

    fun error(message: String, e: Throwable? = null, context: Map<String, Any>? = null) {
        log(2, message, e, context)
    }

    fun info(message: String, e: Throwable? = null, context: Map<String, Any>? = null) {
        log(4, message, e, context)
    }

    fun verbose(message: String, e: Throwable? = null, context: Map<String, Any>? = null) {
        log(6, message, e, context)
    }

    fun warn(message: String, e: Throwable? = null, context: Map<String, Any>? = null) {
        log(3, message, e, context)
    }

    private fun log(level: Int, message: String, e: Throwable?, context: Map<String, Any>?) {
        if (level > this.level) {
            return
        }

        // only allocate the full context if necessary
        val fullContext = synchronized(this) {
            // The per-call map is added to a copy, so it applies to this message only and the
            // shared stack is left unchanged.
            if (context != null) {
                this.context.toMutableList().apply {
                    add(context)
                }
            } else {
                this.context
            }
        }

        val flat = flatten(fullContext)
        val contextStr = flat.map { (key, value) ->
            "$key: $value"
        }.joinToString()

        // With no context, the message is logged on its own, without a trailing space.
        val payload = if (contextStr.isNotEmpty()) {
            "$message $contextStr"
        } else {
            message
        }

        if (useLogging) {
            Log.log(level, payload, e, 1)
        } else {
            print("$level: $payload${e?.toString() ?: ""}")
        }
    }

    fun addContext(map: Map<String, Any?>) {
        synchronized(this) {
            // Null values are filtered out before the cast, so the stored maps hold only non-null
            // values.
            @Suppress("UNCHECKED_CAST")
            this.context.add(map.filterValues { it != null } as Map<String, Any>)
        }
    }

    fun addContextKey(key: String, value: Any) {
        addContext(mapOf(key to value))
    }

    fun clearContext() = synchronized(this) {
        this.context.clear()
    }

    fun contextContains(predicate: (String, Any) -> Boolean): Boolean = this.context.any { context ->
        context.any { (key, value) ->
            predicate(key, value)
        }
    }

    fun popContext() {
        synchronized(this) {
            // Popping an empty stack does nothing.
            if (context.isNotEmpty()) {
                context.removeLast()
            }
        }
    }
}
