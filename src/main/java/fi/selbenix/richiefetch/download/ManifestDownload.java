/*
 * Fetches a manifest and stores it locally, reusing a stored copy when one can be parsed. start
 * records the completion listener and hops twice onto the file-system executor to try parsing the
 * manifest at the destination path; only if that gives nothing does it start the wrapped file
 * download on the callback queue. On download success the text is read, the temporary file
 * deleted, the manifest parsed against a base URL derived from the manifest URL, and the raw data
 * persisted before the listener is told. Results go through the callback queue, except in
 * onFailedDownload, which calls the listener on the thread delivering that event.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Helper class which abstract downloading and storing an Richie-formatted manifest.
 */
public class ManifestDownload implements FileDownloadListener, ManifestProvider {
    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    /**
     * Set by start before any disk or network work, so onSuccess and onFail normally find it
     * non-null; when it is null they report nothing.
     */
    private ManifestProvider.Completion mCompletionListener;
    private final Executor mFileSystemExecutor;
    /**
     * Once set, later start calls return without doing anything.
     */
    private boolean mCanceled = false;
    private final RunnableQueue mCallbackQueue;

    /**
     * Construct an manifest manager
     *
     * @param manifestFileDownload Manifest file download.
     * @param manifestUrl Download URL for manifest.
     * @param destinationPath Local storage path to store manifest file.
     * @param fileSystemExecutor Executor used for disk operations.
     * @param callbackHandler Main thread handler.
     */
    public ManifestDownload(
            IFileDownload manifestFileDownload,
            String manifestUrl,
            String destinationPath,
            Executor fileSystemExecutor,
            RunnableQueue callbackHandler
    ) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackHandler;
    }

    private void checkForExistingDownloadedManifest() {
        mFileSystemExecutor.execute(() -> {
            // A null result means no usable stored manifest, which is the only case that goes to
            // the network.
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest == null) {
                // The download is started from the callback queue, not from the file-system
                // executor thread.
                mCallbackQueue.post(() -> mManifestFileDownload.start(ManifestDownload.this));
            } else {
                // A stored manifest completes the request without any download.
                onSuccess(manifest);
            }
        });
    }

    private void onFail() {
        if (mCompletionListener == null) {
            return;
        }

        mCallbackQueue.post(() -> mCompletionListener.onComplete(null, false));
    }

    private void onSuccess(final Manifest manifest) {
        if (mCompletionListener == null) {
            return;
        }
        mCallbackQueue.post(() -> mCompletionListener.onComplete(manifest, true));
    }

    @Override
    public void cancel() {
        mCanceled = true;
        // Cancels the wrapped download even if start was never called.
        mManifestFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long totalBytesReceived, final long expectedTotalBytes) { }

    @Override
    public void onFailedDownload(final IFileDownload download, final int httpStatusCode, final Exception exception) {
        if (mCompletionListener != null) {
            mCompletionListener.onComplete(null, false);
        }
    }

    @Override
    public void onStart(final IFileDownload download) { }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String destinationPath, final int httpStatusCode) {
        mFileSystemExecutor.execute(() -> {
            // The path comes from the wrapped download, not mDestinationPath; the data is written
            // to mDestinationPath later by writeManifestData.
            File manifestFile = new File(destinationPath);
            String manifestData = Helpers.loadStringFromDisk(manifestFile);
            // A missing or empty file fails the request and the temporary file is left in place.
            if (manifestData == null || manifestData.isEmpty()) {
                onFail();
                return;
            } else {
                // The temporary file is deleted before parsing, so a parse or write failure below
                // cannot reuse it; a failed delete is only logged.
                if (!manifestFile.delete()) {
                    Log.error("Failed deleting temporal file at path: " + destinationPath);
                }
            }

            try {
                URI URIwithBase = new URI(mManifestUrl);
                String basePath = URIwithBase.resolve(URIwithBase.getPath().endsWith("/") ? ".." : ".").toString();

                Manifest m = ManifestParser.parseManifest(manifestData, basePath);

                if (m == null) {
                    Log.error("Unable to parse manifest");
                    onFail();
                    return;
                }

                // Success is reported only after the raw data has been persisted, so a later start
                // can take the stored-manifest path.
                boolean writingSuccess = ManifestPersistence.writeManifestData(manifestData, basePath, mDestinationPath);
                if (writingSuccess) {
                    onSuccess(m);
                } else {
                    onFail();
                }
            } catch (Exception e) {
                e.printStackTrace();
                onFail();
            }
        });
    }

    @Override
    public void start(ManifestProvider.Completion completionListener) {
        if (mCanceled) {
            return;
        }
        mCompletionListener = completionListener;
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }
}
