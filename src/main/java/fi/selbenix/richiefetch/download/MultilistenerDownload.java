/*
 * Fans out one shared download's events to a list of DeduplicatedFileDownload objects, each with
 * its own destination and listener. Start and progress events are passed on directly, on the
 * calling thread, to each listener download that is not cancelled and has a listener; a failure is
 * passed on the same way and the list is then cleared. On success a weakly held owner listener is
 * told first, then on the file-system executor each uncancelled destination receives a copy of the
 * temporary file unless it already exists, per-listener results are posted to the callback queue,
 * the list is cleared and the temporary file deleted. The list is guarded by synchronizing on
 * itself, and dispatch iterates over snapshots so adds and removes may happen meanwhile.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Shares a single download between several deduplicated file downloads, so that the file
 * is downloaded only once and then copied to each of their destinations.
 */
public class MultilistenerDownload implements FileDownloadListener {
    /**
     * Guarded by synchronizing on the list itself; dispatch methods read it only through
     * listeners().
     */
    private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();

    public IFileDownload download;
    public boolean isStarted;
    public String hashId;

    /**
     * Get a snapshot copy of the listener downloads
     */
    private List<DeduplicatedFileDownload> listeners() {
        synchronized (mListenerDownloads) {
            return new ArrayList<>(mListenerDownloads);
        }
    }

    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Held weakly so this download does not keep its owner alive; each use checks that the
     * referent is still there.
     */
    private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;

    @SuppressWarnings("WeakerAccess")
    public interface RichieFetchMultilistenerDownloadListener {
        void onSucceedDownloadToPath(MultilistenerDownload multilistenerDownload, String path);
        void onFailedDownload(MultilistenerDownload multilistenerDownload, Exception e);
    }

    @SuppressWarnings("WeakerAccess")
    public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackHandler) {
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackHandler;
    }

    /**
     * Add a file download to be notified about this shared download.
     */
    public void addListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized(mListenerDownloads) {
            mListenerDownloads.add(listenerDownload);
        }
    }

    public int numListeners() {
        return mListenerDownloads.size();
    }

    /**
     * Forward the download events to each of the listener downloads.
     *
     * Some of the downloads may be cancelled so just ignore them. Otherwise call the listeners.
     */

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
        for(final DeduplicatedFileDownload listenerDownload : listeners()) {
            if (!listenerDownload.isCancelled() && listenerDownload.mListener != null) {
                listenerDownload.mListener.onDownloadProgress(listenerDownload, totalBytesReceived, totalBytesExpected);
            }
        }
    }

    @Override
    public void onFailedDownload(IFileDownload download, int httpStatusCode, final Exception error) {
        // The owner is told before the listener downloads, so it can drop this shared download
        // from its bookkeeping first.
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFailedDownload(MultilistenerDownload.this, error);
        }
        for(final DeduplicatedFileDownload downloadRef : listeners()) {
            if (!downloadRef.isCancelled() && downloadRef.mListener != null) {
                downloadRef.mListener.onFailedDownload(downloadRef, httpStatusCode, error);
            }
        }
        // Cleared after a failure so no later event reaches these listener downloads.
        synchronized (mListenerDownloads) {
            mListenerDownloads.clear();
        }
    }

    @Override
    public void onStart(IFileDownload download) {
        for(final DeduplicatedFileDownload downloadRef : listeners()) {
            if (!downloadRef.isCancelled() && downloadRef.mListener != null) {
                downloadRef.mListener.onStart(downloadRef);
            }
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, final String temporaryDownloadPath, final int httpStatusCode) {
        if (mListener != null && mListener.get() != null) {
            // The owner hears of success before any copying begins, with the temporary path rather
            // than a destination.
            mListener.get().onSucceedDownloadToPath(MultilistenerDownload.this, temporaryDownloadPath);
        }
        mFileSystemExecutor.execute(() -> {
            for(final DeduplicatedFileDownload fileDownload : listeners()) {
                if (fileDownload.isCancelled()) {
                    continue;
                }

                File fileDescriptor = new File(fileDownload.destinationPath());
                // Stays true when the destination already exists, so an existing file counts as
                // success without copying.
                boolean shouldNotifySuccess = true;

                // Copy the file from the temporary location to this listener's destination
                if (!fileDescriptor.exists()) {
                    // The mkdirs result is ignored; the exists check that follows decides whether
                    // the copy can be tried.
                    fileDescriptor.getParentFile().mkdirs();
                    if (fileDescriptor.getParentFile().exists()) {
                        shouldNotifySuccess = fileDescriptor.exists() || Helpers.copyFile(new File(temporaryDownloadPath), fileDescriptor);
                    } else {
                        shouldNotifySuccess = false;
                    }
                }

                // Checked again after the copy, since the listener download may have been
                // cancelled while the file was being copied.
                if (!fileDownload.isCancelled() && fileDownload.mListener != null) {
                    // Copied to a final local so the posted lambda can capture it.
                    final boolean notifySuccess = shouldNotifySuccess;
                    mCallbackQueue.post(() -> {
                        if (notifySuccess) {
                            fileDownload.mListener.onSucceedDownloadToPath(fileDownload, fileDownload.destinationPath(), httpStatusCode);
                        } else {
                            fileDownload.mListener.onFailedDownload(fileDownload, httpStatusCode, null);
                        }
                    });
                }
            }
            synchronized (mListenerDownloads) {
                mListenerDownloads.clear();
            }

            // Always remove the downloaded temporary file
            File temporaryFile = new File(temporaryDownloadPath);
            if(!temporaryFile.delete()) {
                Log.error("Couldn't remove downloaded file: " + temporaryDownloadPath);
            }
        });
    }

    public void removeListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.remove(listenerDownload);
        }
    }

    public void setListener(RichieFetchMultilistenerDownloadListener listener) {
        mListener = new WeakReference<>(listener);
    }
}
