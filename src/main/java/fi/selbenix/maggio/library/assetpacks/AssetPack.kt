/*
 * Resolves asset names against a directory on disk and returns images, fonts, raw bytes or file
 * paths, or null when the file is missing. Image lookups go through loadImageFile, which derives
 * an "@Nx" name from the display DPI scale and falls back through other variants. getDrawable
 * decodes the chosen file and sets the bitmap's target density. The callback form of getDrawable
 * runs that work on the background executor and hands the result over on the main-thread executor.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.util.concurrent.Executor
import kotlin.math.ceil

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
    internal val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {
    companion object {
        /**
         * With a scale of 0, ceil gives 0 and the clamp raises it to 1, so image lookups in this
         * instance use no suffix.
         */
        fun noAssetPack() = AssetPack("", DisplayMetrics(), 0f,
            ExecutorPool.uiExecutor, ExecutorPool.cpuExecutor)
    }

    /**
     * @return DPI scale suffix
     */
    private fun fileSuffixForDpiScale(dpiScale: Int): String = when {
        // Scale 1 maps to the plain name, 2 to "@2x" and 3 to "@3x".
        dpiScale == 1 -> ""
        else -> "@${dpiScale}x"
    }

    /**
     * Kuvatiedostot ladataan displayDpiScalen määrittämän skaalan mukaan:
     * 1.0 -> 1x
     * 1.5 -> 2x
     * etc.
     */
    private fun loadImageFile(fileName: String): File {
        // Rounds up and clamps to 1..3: 1.5 gives 2, 2.2 gives 3, and 4.0 gives 3.
        val suffix = fileSuffixForDpiScale(Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3))
        val desiredName = FilenameUtils.getBaseName(fileName)
        val desiredNameWithSuffix = FilenameUtils.removeExtension(fileName).let {
            val extension = FilenameUtils.indexOfExtension(fileName).let { index ->
                if (index == -1) ""
                else fileName.substring(index + 1)
            }
            // A name ending in a dot has a blank extension, so "logo." becomes "logo@2x" with the
            // dot dropped.
            if (extension.isNotBlank()) {
                it + suffix + "." + extension
            } else it + suffix
        }
        val suffixFile = File(assetsDir, desiredNameWithSuffix)
        if (suffixFile.exists()) return suffixFile
        val foundDensityMatchInSameFolder =
            suffixFile.parentFile?.walk()?.find {
                FilenameUtils.removeExtension(it.name) == desiredName + suffix
            }
        if (foundDensityMatchInSameFolder?.exists() == true) return foundDensityMatchInSameFolder
        // If no file exists at the wanted scale, the highest scale, @3x, is preferred over the
        // unsuffixed file.
        val found3xScaleInSameFolder =
            suffixFile.parentFile?.walk()?.find {
                FilenameUtils.removeExtension(it.name) == desiredName + "@3x"
            }
        if (found3xScaleInSameFolder?.exists() == true) return found3xScaleInSameFolder
        val foundNonSuffixedFileInSameFolder =
            suffixFile.parentFile?.walk()?.find {
                FilenameUtils.removeExtension(it.name) == desiredName
            }
        if (foundNonSuffixedFileInSameFolder?.exists() == true) return foundNonSuffixedFileInSameFolder
        // This path is returned even if it does not exist, and callers check exists() themselves.
        return File(assetsDir, fileName)
    }

    /**
     * ".ttf" is tried before ".otf". The result is null if neither file exists.
     */
    fun fontFile(fontName: String) =
        sequenceOf(".ttf", ".otf").map { File(assetsDir, fontName + it) }.find(File::exists)

    fun getDataFile(fileName: String): ByteArray? {
        val file = File(assetsDir, fileName)
        // Reads the whole file into memory in one go.
        return if (!file.exists()) null
        else file.readBytes()
    }

    fun getDrawable(fileName: String): Drawable? {
        val file = loadImageFile(fileName)
        return if (!file.exists()) null
        else (Drawable.createFromPath(file.path)).also {
            // Bitmap skaalataan näytön tiheyden mukaan
            if (it is BitmapDrawable) {
                // Only bitmap drawables carry a target density, so other drawable types are
                // returned as decoded.
                it.setTargetDensity(drawableTargetDensity)
            }
        }
    }

    fun getFile(fileName: String) = File(assetsDir, fileName).let {
        if (!it.exists()) null
        else it
    }

    fun getFilePath(fileName: String) = getFile(fileName)?.absolutePath

    /**
     * Lataa drawablen taustasäikeessä ja palauttaa sen completionille pääsäikeessä.
     */
    fun getDrawable(fileName: String, completion: (Drawable?) -> Unit) {
        // The completion always runs on the main-thread executor, including when the drawable is
        // null.
        backgroundExecutor.execute {
            val drawable = getDrawable(fileName)
            mainThreadExecutor.execute {
                completion(drawable)
            }
        }
    }
}
