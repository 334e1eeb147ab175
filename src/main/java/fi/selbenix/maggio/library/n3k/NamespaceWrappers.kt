package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.news.NewsArticle

/** An article as expressions see it (`self.article.title`); fields not named here come from its raw values. */
class EvaluationNamespaceArticleWrapper(val article: NewsArticle) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "id" -> article.id
        "title" -> article.title
        "summary" -> article.summary
        "kicker" -> article.kicker
        "byline" -> article.byline
        "date" -> article.date
        "updatedDate" -> article.updatedDate
        "statusLabel" -> article.statusLabel
        "sectionTitle" -> article.sectionTitle
        "listGroupTitle" -> article.listGroupTitle
        "collectionTitle" -> article.collectionTitle
        "collectionSubtitle" -> article.collectionSubtitle
        "collectionIconAsset" -> article.collectionIconAsset
        "listLayoutStyle" -> article.listLayoutStyle
        "listImageUrl" -> article.listImageUrl
        "imageWidth" -> article.imageWidth
        "imageHeight" -> article.imageHeight
        "type" -> article.type
        "meteredPaywallAccess" -> article.getMeteredPaywallAccess()?.let { EvaluationNamespaceMeteredPaywallAccessWrapper(it) }
        else -> article.rawValues?.get(name)
    }
}

/** A list as a namespace: `count`, `first` and `last`; indexing goes to the list itself. */
class EvaluationNamespaceCollectionWrapper(val collection: List<Any>) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "count" -> collection.size
        "first" -> collection.firstOrNull()
        "last" -> collection.lastOrNull()
        else -> null
    }
}

/** Metrics of a text style's font (`style.font.ascent`), in the style's unscaled size. */
internal class EvaluationNamespaceFontInfoWrapper(val textStyle: DisplayTextStyle) : EvaluationNamespace {
    override fun get(name: String): Any? {
        val metrics = textStyle.font.metrics
        return when (name) {
            "size" -> textStyle.font.fontDescriptor.size
            "ascent" -> -metrics.ascent.toDouble()
            "descent" -> metrics.descent.toDouble()
            "leading" -> metrics.leading.toDouble()
            "lineHeight" -> (metrics.descent - metrics.ascent + metrics.leading).toDouble()
            else -> null
        }
    }
}

/** An asset-pack drawable; its width and height are in dp. */
class EvaluationNamespaceDrawableWrapper(val drawable: Drawable, private val scaler: ValueScaler) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "width" -> scaler.scalePixels(drawable.intrinsicWidth)
        "height" -> scaler.scalePixels(drawable.intrinsicHeight)
        else -> null
    }
}

/** Asset-pack images by file name (`self.assetPackImages.logo` finds logo or logo.png). */
class EvaluationNamespaceAssetImageLoader(private val assetAccess: AssetAccess, private val scaler: ValueScaler) : EvaluationNamespace {
    override fun get(name: String): Any? =
        (assetAccess.drawable(name) ?: assetAccess.drawable("$name.png"))?.let { EvaluationNamespaceDrawableWrapper(it, scaler) }
}
