package fi.selbenix.common.reducerstore

/**
 * Turns a value and an action into the next value and the effects to run.
 */
class Reducer<Value, Action>(val run: (Value, Action) -> Pair<Value, List<Effect<Action>>>)
