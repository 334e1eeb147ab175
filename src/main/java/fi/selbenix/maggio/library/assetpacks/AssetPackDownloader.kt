/*
 * Downloads an asset pack described by a manifest URL into the app's files directory and publishes
 * the outcome to AssetPackHolder, and also to AssetPackHtmlProvider when a pack arrives. Every
 * path injects some pack, either the downloaded one or the empty one, before completion is called.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.util.FetchHolder
import java.io.File

class AssetPackDownloader {
    fun downloadAssetPack(
        context: Context,
        assetPackManifestUrl: String?,
        completion: (ok: Boolean) -> Unit
    ) {
        val fetch = FetchHolder.fetch
        // A null or empty URL, or a missing Fetch instance, takes the fallback branch, which
        // reports success.
        if (assetPackManifestUrl != null &&
            assetPackManifestUrl.isNotEmpty() &&
            fetch != null
        ) {
            AssetPackRequest(
                manifestUrl = assetPackManifestUrl,
                downloadDirectory = assetPackRootFolder(context).absolutePath,
                fetch = fetch,
                displayDpiScale = Helpers.getDisplayDpiScale(context),
                drawableTargetDensity = context.resources.displayMetrics
            ).requestAssetPack { pack, success ->
                if (pack != null) {
                    // The pack is injected whenever it is non-null, whatever the success flag
                    // says, and that flag is passed through to completion unchanged.
                    AssetPackHolder.injectAssetPack(pack)
                    AssetPackHtmlProvider.updateAssetPack(pack)
                } else {
                    // Observers still receive a value when no pack was produced.
                    AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
                }
                completion(success)
            }
        } else {
            AssetPackHolder.injectAssetPack(AssetPack.noAssetPack())
            completion(true)
        }
    }

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context) = File(context.filesDir, "MaggioAssets")
        /**
         * The old location in the cache directory is used only to migrate data into the
         * files-directory location.
         */
        fun oldAssetPackRootFolder(context: Context) = File(context.cacheDir, "MaggioAssets")
    }
}
