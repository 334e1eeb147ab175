/*
 * Holds a value that changes only when an action goes through the reducer, and publishes each
 * old/new pair to subscribers. Each effect gets send as its callback, so any actions it emits are
 * reduced the same way.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class ReducerStore<Value, Action>(
        private val initialValue: Value,
        private val reducer: Reducer<Value, Action>,
        private val requiredLooper: Looper? = null,
        private var value: Value = initialValue,
        private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()) {

    fun getCurrentValue(): Value = value

    fun getValueObservable(): Observable<StoreValueChange<Value>> = valuePublisher

    fun send(action: Action) {
        // When a looper is given, every send, including sends from effects, must happen on that
        // looper's thread.
        if (requiredLooper != null && requiredLooper != android.os.Looper.myLooper()) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${android.os.Looper.myLooper()}))")
        }
        val (newValue, effects) = reducer.run(value, action)
        updateValue(newValue)
        effects.forEach { effect -> effect.run(::send) }
    }

    private fun updateValue(newValue: Value) {
        // Publishes before assigning, so a subscriber that reads getCurrentValue during onNext
        // still sees the old value.
        valuePublisher.onNext(StoreValueChange(value, newValue))
        value = newValue
    }
}
