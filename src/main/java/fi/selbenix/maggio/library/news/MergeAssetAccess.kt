package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

/**
 * Reads the merge function assets of a news feed from an asset pack.
 */
class MergeAssetAccess(private val assetPack: AssetPack) {
    fun data(name: String): ByteArray? = assetPack.getDataFile(name)

    companion object {
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess = MergeAssetAccess(assetPack)
    }
}
