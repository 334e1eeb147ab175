package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

private val logError: (Throwable) -> Unit = { Log.error("Unhandled error in subscription", it) }

/**
 * Subscribes with named callbacks; errors not handled are logged instead of crashing.
 */
fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

fun Disposable.disposeIn(compositeDisposable: CompositeDisposable): Disposable {
    compositeDisposable.add(this)
    return this
}

/**
 * Runs the block with the value once the single succeeds; errors are logged.
 */
fun <T : Any> Single<T>.success(block: (T) -> Unit): Disposable = subscribe({ block(it) }, logError)
