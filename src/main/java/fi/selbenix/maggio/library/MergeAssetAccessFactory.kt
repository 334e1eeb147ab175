/*
 * Adapts MergeAssetAccess.Companion's newWithAssetPack into a plain function from an asset pack to
 * a MergeAssetAccess.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.MergeAssetAccess

class MergeAssetAccessFactory(private val companion: MergeAssetAccess.Companion) : (AssetPack) -> MergeAssetAccess {
    override fun invoke(assetPack: AssetPack): MergeAssetAccess = companion.newWithAssetPack(assetPack)
}
