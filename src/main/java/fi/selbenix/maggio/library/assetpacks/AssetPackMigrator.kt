/*
 * Moves downloaded asset data from the old cache location to the files-directory location on the
 * filesystem executor and returns a promise that resolves once the move is done.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

fun migrateAssetPackDataIfNeeded(
    context: Context
): Promise<Unit, Exception> {
    val migrationPromise = deferred<Unit, Exception>()
    ExecutorPool.fsExecutor.execute {
        val oldAssetPackRootFolder = AssetPackDownloader.oldAssetPackRootFolder(context)
        if (!oldAssetPackRootFolder.exists()) {
            // no need to migrate anything
            migrationPromise.resolve(Unit)
            return@execute
        }
        val assetPackRootFolder = AssetPackDownloader.assetPackRootFolder(context)
        // A rename is tried first, and only if it fails is the folder copied and then the old one
        // deleted.
        if (!oldAssetPackRootFolder.renameTo(assetPackRootFolder)) {
            Helpers.copyDirectory(oldAssetPackRootFolder, assetPackRootFolder)
            Helpers.deleteDirectory(oldAssetPackRootFolder)
        }
        migrationPromise.resolve(Unit)
    }
    return migrationPromise.promise
}
