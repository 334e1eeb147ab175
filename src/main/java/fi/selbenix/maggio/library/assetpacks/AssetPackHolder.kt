/*
 * Holds the current asset pack for the whole process and announces each new one through a
 * BehaviorSubject, so late subscribers still get the latest pack.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object AssetPackHolder {
    var assetPack: AssetPack? = null
        private set

    /**
     * The subject emits nothing until the first injection.
     */
    private val assetPackSubject: BehaviorSubject<AssetPack> = BehaviorSubject.create()

    val assetPackObservable: Observable<AssetPack>
        get() = assetPackSubject

    var cachingAssetAccess: AssetAccess? = null
        private set

    fun injectAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack
        cachingAssetAccess = AssetAccess.newCachingWithAssetPack(assetPack)
        // Both fields are set before emitting, so subscribers that read them see the new pack.
        assetPackSubject.onNext(assetPack)
    }
}
