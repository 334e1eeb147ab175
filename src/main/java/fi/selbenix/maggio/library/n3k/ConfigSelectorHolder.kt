package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

internal object ConfigSelectorHolder {
    private val behaviorSubject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable = CurrentValueObservable(behaviorSubject)
    /**
     * flatMap does not drop earlier selectors, so an older injected selector still feeds this
     * stream after a new one is injected.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.flatMap { it }

    fun inject(configSelector: ConfigSelector) = behaviorSubject.onNext(configSelector)
}
