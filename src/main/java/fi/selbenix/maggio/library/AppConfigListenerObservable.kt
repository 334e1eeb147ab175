package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.disposables.Disposable
import java.util.Collections

/**
 * Emits the current app config on subscribe (when there is one) and each updated config after.
 */
class AppConfigListenerObservable(private val userProfile: UserProfile) : Observable<AppConfig>() {

    override fun subscribeActual(observer: Observer<in AppConfig>) {
        val listener = Listener(userProfile, observer)
        observer.onSubscribe(listener)
        // UserProfile holds its listeners weakly, so live listeners are kept here until disposed.
        activeListeners.add(listener)
        userProfile.addAppConfigListener(listener)
        listener.onAppConfigUpdated()
    }

    private class Listener(
        private val userProfile: UserProfile,
        private val observer: Observer<in AppConfig>
    ) : UserProfile.AppConfigListener, Disposable {
        @Volatile
        private var disposed = false

        override fun onAppConfigUpdated() {
            if (disposed) return
            userProfile.appConfig?.let { observer.onNext(it) }
        }

        override fun dispose() {
            disposed = true
            activeListeners.remove(this)
        }

        override fun isDisposed() = disposed
    }

    companion object {
        private val activeListeners: MutableSet<Any> = Collections.synchronizedSet(HashSet())
    }
}
