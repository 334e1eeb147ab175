/*
 * Keeps the app configuration JSON and its etag in the default shared preferences under the
 * WHO_AM_I keys and tells registered listeners when a new one is stored. configure must run first:
 * before it, setAppConfigWithoutNotifying throws and cleanAppConfigWithoutNotifying does nothing.
 * Listeners are held weakly, so registering does not keep them alive, and references that have
 * been collected are pruned during the next notification.
 */
package fi.selbenix.maggio.library.io

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.preview.util.AuthorUtils

import java.lang.ref.WeakReference
import java.util.ArrayList

import nl.komponents.kovenant.ui.alwaysUi

import org.json.JSONException
import org.json.JSONObject

object AppConfigUpdate {

    private var context: Context? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Weak references to listeners; every access synchronizes on this list.
     */
    private val updateListeners = ArrayList<WeakReference<Listener>>()
    private var assetPackDownloader: AssetPackDownloader? = null
    private var uiTreadExecutor: UiThreadExecutor = UiThreadExecutor

    interface Listener {
        fun onAppConfigUpdated()
    }

    /**
     * Runs the runnable for each still-reachable listener while holding the lock, gathering
     * collected references and removing them after the loop.
     */
    internal fun updateListeners(runnable: ListenerRunnable) {
        synchronized(updateListeners) {
            val deadReferences = ArrayList<WeakReference<Listener>>()
            // Copy to avoid concurrent access problems
            val updateListenersCopy = ArrayList(updateListeners)
            for (listener in updateListenersCopy) {
                val strongListener = listener.get()
                if (strongListener != null) {
                    runnable.run(strongListener)
                } else {
                    deadReferences.add(listener)
                }
            }
            // Remove dead references
            if (!deadReferences.isEmpty()) {
                Log.debug(
                    object : Log.LogMessage {
                        override fun message(): String {
                            return "Removing ${deadReferences.size} weak references"
                        }
                    }
                )
                // Removal happens only after iterating the copy, so the loop never sees the list
                // change under it.
                updateListeners.removeAll(deadReferences)
            }
        }
    }

    internal interface ListenerRunnable {
        fun run(listener: Listener)
    }

    fun addUpdateListener(listener: Listener) {
        synchronized(updateListeners) {
            updateListeners.add(WeakReference<Listener>(listener))
        }
    }

    /**
     * Drops the stored config and etag without notifying listeners; it is a no-op before
     * configure.
     */
    fun cleanAppConfigWithoutNotifying() {
        val editor = editor ?: return

        editor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I")
        editor.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG")
        editor.apply()
    }

    @SuppressLint("CommitPrefEdits")
    fun configure(context: Context, assetPackDownloader: AssetPackDownloader) {
        this.context = context
        // One editor is created here and reused for every later write.
        this.editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        this.assetPackDownloader = assetPackDownloader
    }

    /**
     * Main thread only; listeners are notified only when storing succeeded, and always before
     * completion runs.
     */
    fun setAppConfig(
        element: String?,
        etag: String?,
        completion: (Boolean) -> Unit
    ) {
        Assertions.assertMainThread()
        setAppConfigWithoutNotifying(element, etag) { success ->
            // Notify the registered listeners about the new configuration.
            if (success) {
                updateListeners(object : ListenerRunnable {
                    override fun run(listener: Listener) {
                        listener.onAppConfigUpdated()
                    }
                })
            }
            completion(success)
        }
    }

    fun setAppConfigWithoutNotifying(
        element: String?,
        etag: String?,
        completion: (Boolean) -> Unit
    ) {
        Assertions.assertMainThread()
        Log.debug(element.toString())
        // Both fields are set only by configure, so calling this first is a precondition.
        val editor = this.editor ?: throw IllegalStateException("This class has not been configured")
        this.assetPackDownloader ?: throw IllegalStateException("This class has not been configured")

        var fixedUpElement = element

        // A null or empty config reports success without touching the stored values.
        if (!fixedUpElement.isNullOrEmpty()) {
            try {
                val configObject = JSONObject(fixedUpElement)
                // In preview, server_name and richie_app_id are overwritten, with a null or
                // literal "null" id replaced by a placeholder, and the object is reserialised so
                // the stored string carries the patches.
                if (LibraryDeployment.isPreview()) {
                    // Patch with correct ids.
                    configObject.put("server_name", AuthorUtils.previewId)

                    val richieAppId = AuthorUtils.richieAppId

                    configObject.put(
                        "richie_app_id",
                        if (richieAppId == null || "null" == richieAppId) {
                            "fi.selbenix.maggio.missing.richieappid"
                        } else {
                            richieAppId
                        }
                    )
                    fixedUpElement = configObject.toString()
                }

                // Null when the config has no manifest URL key.
                val assetPackManifestUrl: String? = configObject.optString("asset_pack_manifest_url", null)

                // With a context, storing waits for the asset pack migration to settle, then
                // writes on the UI thread and reports true; the promise from alwaysUi is non-null,
                // so the trailing let returns at once, and the code below runs only when context
                // is null.
                context?.let { context ->
                    migrateAssetPackDataIfNeeded(context).alwaysUi {
                        // Store the configuration once the asset pack data migration has finished.
                        editor.apply {
                            putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", fixedUpElement)
                            putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag)
                            apply()
                        }
                        completion(true)
                    }
                }?.let { return }

                // Without a context, preview builds store directly, while other builds store
                // nothing and report success only when the config has no asset pack manifest URL.
                if (LibraryDeployment.isPreview()) {
                    editor.apply {
                        putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", fixedUpElement)
                        putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag)
                        apply()
                    }
                    completion(true)
                } else {
                    completion(assetPackManifestUrl == null)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                completion(false)
            }
        } else {
            completion(true)
        }
    }
}
