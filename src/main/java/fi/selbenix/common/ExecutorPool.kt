package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's shared executors: the main thread, one serial CPU thread, a CPU pool and one serial
 * file system thread.
 */
object ExecutorPool {
    @JvmField
    val uiExecutor: Executor = UiThreadExecutor

    @JvmField
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "cpu").apply { isDaemon = true } }

    @JvmField
    val cpuPoolExecutor: Executor = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceIn(2, 4)) { r -> Thread(r, "cpu-pool").apply { isDaemon = true } }

    @JvmField
    val fsExecutor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "fs").apply { isDaemon = true } }

    fun getUiExecutor(): Executor = uiExecutor

    fun getCpuExecutor(): Executor = cpuExecutor

    fun getCpuPoolExecutor(): Executor = cpuPoolExecutor
}
