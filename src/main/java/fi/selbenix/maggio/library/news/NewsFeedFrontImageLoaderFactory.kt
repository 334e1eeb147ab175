/*
 * Makes one image loader per ImageView. All of them share the store, the path function and the
 * asset pack, which is read once when the factory is built.
 */
package fi.selbenix.maggio.library.news

import android.widget.ImageView
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

class NewsFeedFrontImageLoaderFactory(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String
) {
    private val assetPack = AssetPackHolder.assetPack

    fun loader(imageView: ImageView) =
        NewsFeedFrontImageLoader(imagesStore, pathProvider, imageView, assetPack)
}
