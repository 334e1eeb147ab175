/*
 * Logs the action and the value the reducer produced at debug level, and never passes any action
 * back to the callback it gets.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

class ReducerLoggingEffect<Action, Value>(private val action: Action, private val newValue: Value) : (((Action) -> Unit) -> Unit) {

    override fun invoke(it: ((Action) -> Unit)) {
        Log.debug("""
                    |Reducer run:
                    |Action: $action
                    |Value: $newValue
                    |------------------------------------------
                """.trimMargin("|"))
    }
}
