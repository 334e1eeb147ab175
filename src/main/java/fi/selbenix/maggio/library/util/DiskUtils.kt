/*
 * Reads the data partition through StatFs and turns bytes into whole mebibytes.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

/**
 * Sizes of the data partition, in MB.
 */
object DiskUtils {
    private const val MB = 1024L * 1024L

    private fun stat() = StatFs(Environment.getDataDirectory().path)

    /**
     * Integer division truncates, so 1.9 MB worth of bytes gives 1.
     */
    fun totalSpace(): Long = stat().totalBytes / MB

    fun freeSpace(): Long = stat().availableBytes / MB

    fun usedSpace(): Long = totalSpace() - freeSpace()
}
