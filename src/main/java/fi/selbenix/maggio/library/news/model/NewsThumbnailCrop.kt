package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

/**
 * Relative anchor (0..1) kept in view when a list image is cropped; null when not given.
 */
class NewsThumbnailCrop(
    @SerializedName("center_x")
    val centerX: Double? = null,
    @SerializedName("center_y")
    val centerY: Double? = null,
)
