package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Mutable
import fi.selbenix.common.UiThreadExecutor
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

/**
 * Front images of feed articles on disk. An image path is <directory>/<article uuid>; the stored
 * files carry their size ("<uuid>-<width>x<height>"), so one article may be stored at several sizes
 * and the largest is shown. Listeners (held weakly) hear on the main thread when an image path has
 * a stored image.
 */
class NewsFeedFrontImagesStore(private val directory: File) {

    interface NewsFeedFrontImagesStoreListener {
        fun imageAvailableAtPath(path: String)
    }

    private val listeners = Collections.newSetFromMap(WeakHashMap<NewsFeedFrontImagesStoreListener, Boolean>())

    fun addListener(listener: NewsFeedFrontImagesStoreListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun appendSizeInformationToFileName(name: String, size: IntSize): String = "$name-${size.width}x${size.height}"

    private fun storedSizes(path: String): List<Pair<File, IntSize>> {
        val file = File(path)
        val prefix = file.name + "-"
        return file.parentFile?.listFiles { _, name -> name.startsWith(prefix) }.orEmpty().mapNotNull { stored ->
            val dims = stored.name.removePrefix(prefix).split("x")
            val width = dims.getOrNull(0)?.toIntOrNull()
            val height = dims.getOrNull(1)?.toIntOrNull()
            if (width != null && height != null) stored to IntSize(width, height) else null
        }
    }

    /**
     * True when a stored image at least as large as size exists; its size goes to existing.
     */
    fun imageAvailableForSize(path: String, size: IntSize, existing: Mutable<IntSize>): Boolean {
        val match = storedSizes(path)
            .filter { it.second.width >= size.width && it.second.height >= size.height }
            .minByOrNull { it.second.width * it.second.height } ?: return false
        existing.value = match.second
        return true
    }

    fun storedImagePath(path: String, completion: (String?) -> Unit) {
        ExecutorPool.fsExecutor.execute {
            val largest = storedSizes(path).maxByOrNull { it.second.width * it.second.height }?.first?.absolutePath
            UiThreadExecutor.execute { completion(largest) }
        }
    }

    /**
     * Tells the listeners if the path already has a stored image.
     */
    fun loadImage(path: String) {
        storedImagePath(path) { stored -> if (stored != null) notifyImageAvailable(path) }
    }

    fun notifyImageAvailable(path: String) {
        UiThreadExecutor.execute {
            val current = synchronized(listeners) { listeners.toList() }
            current.forEach { it.imageAvailableAtPath(path) }
        }
    }

    fun imagePath(articleId: String): String = File(directory, articleId).path
}
