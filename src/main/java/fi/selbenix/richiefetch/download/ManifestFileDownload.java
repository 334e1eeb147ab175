/*
 * Delivers a file to its destination path, reusing what is already on disk where possible. start
 * records the listener and runs a preflight check on the filesystem executor: a destination file
 * of the expected size, or of any size when the size is -1, is reported as success with no
 * network; a complete temporary file is moved into place; otherwise a download from the factory
 * starts on the callback queue. That inner download reports back through this object's listener
 * methods, and a finished file is size-checked and renamed to the destination. All listener
 * notifications are posted to the callback queue, and failures raised here carry status -1 and no
 * exception.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Helper 'file download' object which ensures that the destination path exists.
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {
    public interface DownloadFactory {
        IFileDownload getDownload();
    }

    private final String mDestinationPath;
    private final String mDownloadPath;
    private final long mDownloadSize;
    /**
     * Null until startActualDownload runs, which happens only when the disk check finds no usable
     * file.
     */
    private IFileDownload mFileDownload;
    private FileDownloadListener mListener;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFilesystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Set by cancel; checked both by start and just before the inner download is created.
     */
    private boolean mCancelled = false;

    /**
     * Initialize a ManifestFileDownload
     *
     * @param destinationPath Path to store the downloaded file in permanently.
     * @param downloadPath A temporary path to download the files to.
     * @param downloadSize Size of the file to download. -1 if size unknown.
     * @param downloadFactory A factory producing the downloads.
     * @param filesystemExecutor An executor that is used for all disk operations.
     * @param callbackQueue The main thread handler.
     */
    public ManifestFileDownload(
            String destinationPath,
            String downloadPath,
            long downloadSize,
            DownloadFactory downloadFactory,
            Executor filesystemExecutor,
            RunnableQueue callbackQueue
    ) {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    private void failed(final int httpStatusCode, final Exception error) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onFailedDownload(ManifestFileDownload.this, httpStatusCode, error));
        }
    }

    private void fileDownloaded(final String path) {
        // Runs for a fresh download and for a complete temporary file found by the preflight
        // check.
        mFilesystemExecutor.execute(() -> {
            File downloadedFile = new File(path);
            long fileSize = downloadedFile.length();
            // With size 1000, a 999-byte file fails; with size -1 any length is accepted.
            if (fileSize != mDownloadSize && mDownloadSize != -1) {
                failed(-1, null);
                return;
            }

            File destinationFile = new File(mDestinationPath);
            // Missing parent directories are created; a creation failure fails the download.
            if (!destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {
                failed(-1, null);
                return;
            }

            // Moves rather than copies, so the file at path no longer exists after a successful
            // rename.
            if (!downloadedFile.renameTo(destinationFile)) {
                failed(-1, null);
                return;
            }

            // Reported with status -1, as no HTTP status belongs to a file moved on disk.
            successfulFileDownload(mDestinationPath);
        });
    }

    private void notifyReceivedBytes(final long receivedBytes, final long totalSize) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this, receivedBytes, totalSize));
        }
    }

    private void preflightCheck() {
        mFilesystemExecutor.execute(() -> {
            // The checks run in order: finished destination file, then temporary file, then
            // network.
            File destinationFile = new File(mDestinationPath);
            if (destinationFile.exists()) {
                // With size 1000 and a 900-byte destination file, the file is deleted and
                // downloaded again.
                if (mDownloadSize != -1 && destinationFile.length() != mDownloadSize) {
                    destinationFile.delete();
                    startActualDownload();
                } else {
                    // No progress is reported when the size is unknown (-1) or zero, only the
                    // success.
                    if (mDownloadSize > 0) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    }
                    successfulFileDownload(mDestinationPath);
                }
                return;
            }

            File temporaryDownloadFile = new File(mDownloadPath);
            if (temporaryDownloadFile.exists()) {
                long downloadedBytes = temporaryDownloadFile.length();

                // With unknown size a leftover temporary file is taken as complete and moved.
                if (mDownloadSize == -1) {
                    fileDownloaded(mDownloadPath);
                } else if (downloadedBytes == mDownloadSize) {
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    fileDownloaded(mDownloadPath);
                } else {
                    // A partial temporary file is discarded and the download restarts from
                    // nothing; if it cannot be deleted the download fails rather than writing over
                    // it.
                    boolean couldDelete = temporaryDownloadFile.delete();
                    if (couldDelete) {
                        startActualDownload();
                    } else {
                        failed(-1, null);
                    }
                }
            } else {
                startActualDownload();
            }
        });
    }

    private void startActualDownload() {
        mCallbackQueue.post(() -> {
            // A cancel during the disk check must not start the network download.
            if (mCancelled) {
                return;
            }
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(ManifestFileDownload.this);
        });
    }

    private void successfulFileDownload(final String finalPath) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(ManifestFileDownload.this, finalPath, -1));
        }
    }

    @Override
    public void cancel() {
        mCancelled = true;
        // Before the inner download exists only the flag is set, which stops startActualDownload
        // from creating one.
        if (mFileDownload == null) {
            return;
        }

        mFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long totalBytesReceived, final long expectedTotalBytes) {
        // Calls the private two-argument overload, which posts the event to the listener on the
        // callback queue.
        onDownloadProgress(totalBytesReceived, expectedTotalBytes);
    }
    @Override
    public void onFailedDownload(final IFileDownload download, final int httpStatusCode, final Exception error) {
        failed(httpStatusCode, error);
    }

    @Override
    public void onStart(final IFileDownload download) {
        onStart();
    }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String destinationPath, final int httpStatusCode) {
        // The inner download's path is the temporary file; fileDownloaded verifies and moves it to
        // the destination.
        fileDownloaded(destinationPath);
    }

    @Override
    public void start(final FileDownloadListener listener) {
        // A cancelled download never restarts and never notifies the listener.
        if (mCancelled) {
            return;
        }
        mListener = listener;
        preflightCheck();
    }


    private void onDownloadProgress(final long receivedBytes, final long totalSize) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this, receivedBytes, totalSize));
        }
    }

    private void onStart() {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onStart(ManifestFileDownload.this));
        }
    }
}
