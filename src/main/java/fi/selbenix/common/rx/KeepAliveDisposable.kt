/*
 * Ties the lifetime of any object to an Rx subscription. WrappingObserver forwards every event
 * unchanged to the observer it wraps. On subscribe, it hands that observer a composite of the
 * upstream disposable and a keep-alive holder, so the object stays referenced until the subscriber
 * disposes.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

// Holds a strong reference to keepAlive until disposed.
data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {

    override fun dispose() {
        keepAlive = null
    }

    /**
     * Disposed state is read from the cleared reference, so no separate flag is kept.
     */
    override fun isDisposed(): Boolean = keepAlive == null

    data class WrappingObserver<T>(val wrapped: fi.selbenix.rxjava.Observer<T>,
                                   val keepAlive: Any) : fi.selbenix.rxjava.Observer<T> {

        override fun onComplete() = wrapped.onComplete()
        override fun onError(e: Throwable) = wrapped.onError(e)
        override fun onNext(t: T) = wrapped.onNext(t)
        override fun onSubscribe(d: fi.selbenix.rxjava.disposables.Disposable) {
            wrapped.onSubscribe(CompositeDisposable().apply {
                add(d)
                add(KeepAliveDisposable(keepAlive))
            })
        }
    }
}
