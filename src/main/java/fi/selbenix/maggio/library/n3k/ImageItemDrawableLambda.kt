package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable

/** Wraps the Drawable as non-fallback image content. */
internal object ImageItemDrawableLambda : (Drawable) -> ImageSelectionInfo {

    /**
     * Relies on the isFallback default of false.
     */
    override operator fun invoke(drawable: Drawable): ImageSelectionInfo =
        ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(drawable))

}
