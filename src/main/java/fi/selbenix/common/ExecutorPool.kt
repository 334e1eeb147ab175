package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's shared executors: the main thread, one serial CPU thread, a CPU pool and one serial
 * file system thread.
 */
object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor

    val cpuExecutor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "cpu").apply { isDaemon = true } }

    val cpuPoolExecutor: Executor = Executors.newFixedThreadPool(
        Runtime.getRuntime().availableProcessors().coerceIn(2, 4)) { r -> Thread(r, "cpu-pool").apply { isDaemon = true } }

    val fsExecutor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "fs").apply { isDaemon = true } }
}
