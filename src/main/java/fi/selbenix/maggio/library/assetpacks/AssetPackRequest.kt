/*
 * Starts a manifest download through Fetch and reports the outcome through one completion
 * callback. The returned AssetPack reads from the download directory, where the manifest file is
 * kept. On a failed download it still returns a pack if a manifest from an earlier download is on
 * disk.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import java.io.File

/**
 * Downloads the asset pack of a manifest into a directory through Fetch. The completion gets the
 * pack and true on success; on failure it gets the pack of an earlier download (or null) and
 * false.
 */
class AssetPackRequest(
    private val manifestUrl: String,
    private val downloadDirectory: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) {
    /**
     * After a failure, the existence of this file shows that an earlier download is available.
     */
    private val manifestFile = File(downloadDirectory, MANIFEST_FILE_NAME)

    /**
     * Builds a new pack on each call, using the UI and CPU executors from ExecutorPool.
     */
    private fun assetPack() = AssetPack(
        downloadDirectory, drawableTargetDensity, displayDpiScale,
        ExecutorPool.uiExecutor, ExecutorPool.cpuExecutor
    )

    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        // The directory is created first so Fetch can write the manifest and the files into it.
        // mkdirs does nothing if the directory already exists.
        File(downloadDirectory).mkdirs()
        val download = fetch.startDownloadingManifest(manifestUrl, manifestFile.absolutePath, downloadDirectory,
            object : Download.DownloadDelegate {
                override fun onDownloadFail(download: Download?, exception: Exception?) {
                    Log.warn("Asset pack download failed: $exception")
                    completion(if (manifestFile.exists()) assetPack() else null, false)
                }

                override fun onDownloadProgress(download: Download?, totalBytesReceived: Long, expectedTotalBytes: Long) {
                }

                override fun onDownloadSuccess(download: Download?) {
                    completion(assetPack(), true)
                }

                override fun onFileDownloadedToRelativePath(download: Download?, destinationPath: String?) {
                }
            })
        // A null return is treated as a failed download, with the same fallback to an existing
        // manifest. The completion runs here, on the caller's thread.
        if (download == null) {
            completion(if (manifestFile.exists()) assetPack() else null, false)
        }
    }

    companion object {
        private const val MANIFEST_FILE_NAME = "manifest.json"
    }
}
