package fi.selbenix.common.ui

import fi.selbenix.common.IntSize
import fi.selbenix.okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Asks the image service for an image scaled to the size it is shown in: the pixel size
 * (points times screen scale), how to fit it, and the crop anchor, as query parameters.
 */
object ScaledImageUrlProvider {

    enum class ScaledImageMode(val value: String) {
        FIT("fit"),
        CROP("crop"),
    }

    @JvmStatic
    fun scaledImageUrl(
        url: String,
        size: IntSize,
        screenScale: Int,
        mode: ScaledImageMode,
        anchorX: Number?,
        anchorY: Number?,
    ): String {
        val httpUrl = url.toHttpUrlOrNull() ?: return url
        val builder = httpUrl.newBuilder()
            .setQueryParameter("width", (size.width * screenScale).toString())
            .setQueryParameter("height", (size.height * screenScale).toString())
            .setQueryParameter("mode", mode.value)
        if (mode == ScaledImageMode.CROP && anchorX != null && anchorY != null) {
            builder.setQueryParameter("anchor_x", anchorX.toString())
            builder.setQueryParameter("anchor_y", anchorY.toString())
        }
        return builder.build().toString()
    }
}
