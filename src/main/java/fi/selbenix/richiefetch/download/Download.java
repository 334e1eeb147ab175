/*
 * Drives one download in two stages: start asks the manifest provider for a manifest, then asks
 * the files-download factory for an already started FilesDownload with this object as its
 * listener. Events from that FilesDownload are forwarded to the delegate given to start. The
 * completion callback runs before the delegate on failure and on success, and also on cancel.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.List;

// Fetches a manifest, downloads its files and reports progress and completion to a delegate.
public class Download implements FilesDownload.FilesDownloadListener
{
    private final ManifestProvider mManifestProvider;
    private final CompletionInterface mCompletion;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    private FilesDownload mFilesDownload;
    private DownloadDelegate mDownloadDelegate;

    public Download(ManifestProvider manifestProvider, IFilesDownloadFactory filesDownloadFactory, CompletionInterface completion)
    {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletion = completion;
    }

    /**
     * Reports an initial progress of 0 against the sum of positive file sizes; files with size 0
     * or less are skipped, so sizes 100, -1 and 50 give 150.
     */
    private void notifyExpectedTotalDownloadSizeOfFiles(final List<ManifestFile> files)
    {
        if (mDownloadDelegate != null)
        {
            long totalDownloadSize = 0;
            for (ManifestFile file : files)
            {
                if (file.getSize() > 0)
                {
                    totalDownloadSize += file.getSize();
                }
            }
            mDownloadDelegate.onDownloadProgress(this, 0, totalDownloadSize);
        }
    }

    public void cancel()
    {
        // Completion runs first, then both stages are cancelled, since either the manifest fetch
        // or the files download may still be active.
        mCompletion.onComplete();
        mManifestProvider.cancel();
        if (mFilesDownload != null)
        {
            mFilesDownload.cancel();
        }
    }

    // ---------------------- FilesDownloadListener

    @Override
    public void onDownloadProgress(final FilesDownload filesDownload, final long totalBytesReceived, final long expectedTotalBytes)
    {
        if (mDownloadDelegate != null)
        {
            mDownloadDelegate.onDownloadProgress(this, totalBytesReceived, expectedTotalBytes);
        }
    }

    @Override
    public void onFileCompleteDownload(final FilesDownload filesDownload, final ManifestFile file, final String destinationPath)
    {
        if (mDownloadDelegate != null)
        {
            // Only the destination path is forwarded; the manifest file itself is not passed on.
            mDownloadDelegate.onFileDownloadedToRelativePath(this, destinationPath);
        }
    }

    @Override
    public void onFilesDownloadFailed(final FilesDownload filesDownload, final Exception exception)
    {
        mCompletion.onComplete();
        if (mDownloadDelegate != null)
        {
            mDownloadDelegate.onDownloadFail(this, exception);
        }
    }

    @Override
    public void onFilesDownloadSuccess(final FilesDownload filesDownload)
    {
        mCompletion.onComplete();
        if (mDownloadDelegate != null)
        {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    // ---------------------- Exposed method

    public void start(DownloadDelegate downloadDelegate)
    {
        // Stored before the manifest request, so callbacks that arrive synchronously already see
        // it.
        mDownloadDelegate = downloadDelegate;

        mManifestProvider.start((manifest, success) -> {
            // A missing manifest counts as failure, and the delegate receives a null exception.
            if (manifest == null)
            {
                mCompletion.onComplete();
                if (mDownloadDelegate != null)
                {
                    mDownloadDelegate.onDownloadFail(this, null);
                }
            }
            else
            {
                // The expected total is reported before the files download starts, so the delegate
                // sees it before any real progress.
                notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());
                mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, this);
            }
        });
    }

    public interface CompletionInterface
    {
        void onComplete();
    }

    public interface DownloadDelegate
    {
        void onDownloadFail(Download download, Exception exception);
        void onDownloadProgress(Download download, long totalBytesReceived, long expectedTotalBytes);
        void onDownloadSuccess(Download download);
        void onFileDownloadedToRelativePath(Download download, String destinationPath);
    }
}
