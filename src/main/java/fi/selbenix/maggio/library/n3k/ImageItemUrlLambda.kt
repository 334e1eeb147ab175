package fi.selbenix.maggio.library.n3k

import java.net.URL

/** Wraps the URL as non-fallback image content. */
internal object ImageItemUrlLambda : (URL) -> ImageSelectionInfo {

    /**
     * URL content is always marked as non-fallback.
     */
    override operator fun invoke(url: URL): ImageSelectionInfo =
        ImageSelectionInfo(DisplayItem.Image.ImageContent.URL(url), false)

}
