/*
 * Combines the latest app config with the latest asset access and turns them into a layout-spec
 * Selection. The pipeline runs specFinder on the IO scheduler and specParser and selectionMapper
 * on the computation scheduler. It then delivers the result on the UI executor into a
 * BehaviorSubject that keeps the newest Selection. Subscribers are served from that subject, so
 * they get the cached value first. The layoutSpec property reads the same value synchronously.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.AppConfigListenerObservable
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Listens to app config & asset access changes, fetches layout spec from app assets
 */
internal class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>,
) : Observable<ConfigSelector.Selection>() {

    sealed class Selection {
        abstract val specification: LayoutSpecification?

        data class Spec(override val specification: LayoutSpecification) : Selection()
        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification?
                get() = null
        }
    }

    data class N3KConfig(
        val layoutSpec: LayoutSpecification?,
        val assetName: String?,
    )

    private val specSubject = BehaviorSubject.create<Selection>()

    init {
        /**
         * combineLatest emits nothing until both sources have emitted at least once, then re-runs
         * the whole chain whenever either one changes.
         */
        Observable.combineLatest(appConfigObservable, assetAccessObservable, ::ConfigAndAssets)
            .observeOn(Schedulers.io())
            .map(specFinder)
            .observeOn(Schedulers.computation())
            .map(specParser)
            .map(selectionMapper)
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe(specSubject)
    }

    /**
     * This is null until the pipeline's first Selection reaches the subject, and it is also null
     * for NoSpecFound.
     */
    val layoutSpec: LayoutSpecification?
        get() = when (val value = specSubject.value) {
            is Selection.Spec -> value.specification
            Selection.NoSpecFound -> null
            null -> null
        }

    override fun subscribeActual(observer: Observer<in Selection>?) {
        observer ?: return
        // Observers attach to the cached subject rather than to the upstream chain, so the chain
        // built in init runs only once, however many subscribers there are.
        specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
    }

    companion object {
        /**
         * Both inputs drop consecutive duplicates, so a repeated equal config or asset pack does
         * not trigger a new find-and-parse pass.
         */
        fun makeLive(userProfile: UserProfile): ConfigSelector {
            val appConfigObservable = AppConfigListenerObservable(userProfile)
                .map(appConfigListenerMapper)
                .distinctUntilChanged()
            val assetAccessObservable = AssetPackHolder.assetPackObservable
                .distinctUntilChanged(assetsDistinctComparator)
                .map(AssetAccess.Companion::fromAssetPack)
            return ConfigSelector(appConfigObservable, assetAccessObservable)
        }
    }
}
