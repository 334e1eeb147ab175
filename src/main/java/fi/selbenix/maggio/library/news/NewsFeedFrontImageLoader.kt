/*
 * Binds one ImageView to an article's front image, which Picasso loads from a local file.
 * loadArticleFrontImage records the wanted path and asks the store to load it. The store later
 * calls imageAvailableAtPath on this loader, which registers itself as a listener at construction.
 * That callback asks the store for the stored file and passes it to Picasso only while the loader
 * is not invalidated and still wants that path. invalidate cancels the pending Picasso request,
 * and the next loadArticleFrontImage clears the flag. The placeholder image comes from the
 * optional asset pack.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.widget.ImageView
import com.squareup.picasso.Picasso
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Single

class NewsFeedFrontImageLoader(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String,
    private val imageView: ImageView,
    private val assetPack: AssetPack?,
): NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {
    private var invalidated = false
    private var requestedImagePath: String? = null
    private val picasso: Single<Picasso> = PicassoHolder.picasso
    private val mainThreadExecutor = UiThreadExecutor

    init {
        imagesStore.addListener(this)
    }

    private fun loadImageFromPath(imagePath: String) {
        picasso.success {
            val requestCreator = it.load("file://" + imagePath)
            requestCreator.config(Bitmap.Config.RGB_565).fit()
            requestCreator.centerCrop()

            val previousDrawable = imageView.getDrawable()
            // Showing the current image as the placeholder, with no fade, keeps the view from
            // going blank while another file for the same path replaces it.
            if (previousDrawable != null) {
                requestCreator.placeholder(previousDrawable).noFade()
            }

            requestCreator.into(imageView)
        }
    }

    override fun imageAvailableAtPath(path: String) {
        if (invalidated) return
        // The loader ignores store notifications for any path other than the one it last
        // requested.
        if (requestedImagePath != path) return

        // Both checks are repeated inside the callback because invalidate or a new request can
        // happen before the store answers.
        imagesStore.storedImagePath(path) { storedPath ->
            if (!invalidated && requestedImagePath == path && storedPath != null) {
                loadImageFromPath(storedPath)
            }
        }
    }

    fun invalidate() {
        invalidated = true
        picasso.success { it.cancelRequest(imageView) }
    }

    fun loadArticleFrontImage(article: NewsArticle) {
        val imagePath = pathProvider(article.uuid().toString())
        // A different path cancels the old request and clears the view, so the previous article's
        // image never shows. The same path keeps the drawable, which then serves as the
        // placeholder.
        if (requestedImagePath != imagePath) {
            picasso.success { it.cancelRequest(imageView) }
            imageView.setImageDrawable(null)
        }

        requestedImagePath = imagePath
        // Resetting the flag lets a loader accept callbacks again after it has been invalidated.
        invalidated = false

        imagesStore.loadImage(imagePath)
    }

    fun loadPlaceholder() {
        assetPack?.getFilePath("list_image_placeholder_small_two_column.png")?.let {
            loadImageFromPath(it)
        }
    }

    fun placeholderIsAvailable(): Boolean = assetPack?.getFilePath("list_image_placeholder_small_two_column.png") != null
}
