/*
 * Bridges callback-style code and Rx singles, in both directions.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.subjects.SingleSubject

object Singles {
    fun all(singles: List<SingleSource<*>>, block: (Array<Any>) -> Unit) {
        Single.zip(singles) { values -> block(values) }.subscribe({ }, { })
    }

    fun <T> fromClosure(closure: ((value: T) -> Unit, (error: Throwable) -> Unit) -> Unit): Single<T> {
        val subject = SingleSubject.create<T>()
        // The closure runs at once, not on subscribe, and the subject replays its result to later
        // subscribers.
        closure(
            { value -> subject.onSuccess(value) },
            { error -> subject.onError(error) }
        )
        return subject
    }
}
