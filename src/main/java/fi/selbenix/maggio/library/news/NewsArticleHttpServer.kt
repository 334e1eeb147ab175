package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.Locale

/**
 * Galleries are searched before plain assets, and a null list of either is skipped.
 */
internal fun NewsArticle.hasAsset(localName: String): Boolean {
    photoGalleries?.forEach { gallery ->
        gallery.forEach {
            if (it.localName == localName) {
                return true
            }
        }
    }
    assets?.forEach {
        if (it.localName == localName) {
            return true
        }
    }
    return false
}

fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    // The extension is lowercased before the platform lookup. Unknown extensions and URLs with no
    // extension both fall back to application/octet-stream.
    return MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase(Locale.ROOT)?.let { extension ->
        mimeTypeMap.getMimeTypeFromExtension(extension)
            ?: when (extension) {
                "js" -> "application/javascript"
                "otf", "ttf" -> "application/font-sfnt"
                else -> "application/octet-stream"
            }
    } ?: "application/octet-stream"
}

internal fun NewsArticle.typeOfAsset(localName: String): NewsArticleAssetType {
    photoGalleries?.forEach { gallery ->
        gallery.forEach {
            if (it.localName == localName) {
                // A name found in a gallery is classified by requiredByHtml, so the gallery search
                // must stay ahead of the assets search.
                return if (it.requiredByHtml) {
                    NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
                } else {
                    NewsArticleAssetType.GALLERY_PHOTOS
                }
            }
        }
    }
    assets?.forEach {
        if (it.localName == localName) {
            return NewsArticleAssetType.ASSETS
        }
    }
    // Names found nowhere are reported as ASSETS, the same as a match in assets.
    return NewsArticleAssetType.ASSETS
}
