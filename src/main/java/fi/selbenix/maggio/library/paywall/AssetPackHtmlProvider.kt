package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

/**
 * Provides HTML screens from an asset pack.
 */
internal object AssetPackHtmlProvider {
    /**
     * The asset pack used to provide HTML.
     */
    private var assetPack: AssetPack? = null

    /**
     * A block used to provide the mraid.js script file.
     */
    private var mraidFileProvider: (() -> File?)? = null


    /**
     * Ensures that the mraid.js file exists in the asset pack provided by #assetPack,
     * copying it from the provided file when missing.
     */
    private fun ensureMraidExists() {
        val mraid = mraidFileProvider?.invoke()
        if (mraid != null) {
            val mraidInAssetPack = File(assetPack?.assetsDir, "mraid.js")

            // The file is copied only when missing, so an mraid.js already in the pack is never
            // overwritten.
            if (!mraidInAssetPack.exists()) {
                Helpers.copyFile(mraid, mraidInAssetPack)
            }
        }
    }

    /**
     * Configures dependencies for AssetPackHtmlProvider.
     *
     * @param assetPack The asset pack used to provide HTML.
     * @param mraidFileProvider A function used to provide the mraid.js file.
     */
    fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {
        AssetPackHtmlProvider.assetPack = assetPack
        this.mraidFileProvider = mraidFileProvider
    }

    /**
     * Provide HTML from the current asset pack, or null if no asset
     * pack has been set.
     */
    fun htmlFile(name: String): File? {
        // mraid.js is put into the pack before any HTML file is handed out.
        ensureMraidExists()

        return assetPack?.getFile(name)
    }

    /**
     * Each lazy file is resolved on first read and kept. A null read before configure stays null,
     * and a later updateAssetPack does not change it.
     */
    val paywallOverlayFile: File? by lazy { htmlFile("paywall-overlay.html") }

    val signInScreenFile: File? by lazy { htmlFile ("sign-in.html") }

    val meteredArticleOverlayFile: File? by lazy { htmlFile ("paymeter-overlay.html") }

    val welcomeScreenFile: File? by lazy { htmlFile ("first-launch-welcome-screen.html") }

    val paywallScreenFile: File? by lazy { htmlFile ("paywall.html") }

    /**
     * Returns true if an asset pack has already been provided to the
     * provider.
     */
    val isConfigured: Boolean
        get() = assetPack != null

    /**
     * Update AssetPack.
     */
    fun updateAssetPack(assetPack: AssetPack) {
        // The mraid provider is kept, so mraid.js is copied into the new pack on the next htmlFile
        // call.
        AssetPackHtmlProvider.assetPack = assetPack
    }
}
