/*
 * Downloads a list of manifest files as one unit and reports combined progress, each completed
 * file, and overall success or failure. Start creates one IFileDownload per file through the
 * factory, and only then starts them all with this object as their listener. mDownloads holds the
 * downloads that have not yet succeeded and becomes empty when all are done, and mFilesLookup maps
 * each download back to its file for callbacks. mDownloadState, keyed by relative path, tracks
 * state 0 (not started), 1 (started) or 2 (finished or failed), plus bytes received.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

public class FilesDownload implements FileDownloadListener
{
    private final List<ManifestFile> mFiles;
    private final FileDownloadFactory mDownloadFactory;
    private FilesDownloadListener mListener;
    private HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
    private HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
    private HashMap<String, FileDownloadState> mDownloadState = new HashMap<>();
    private boolean mIsCancelled = false;
    private long mTotalbytesExpected = 0;

    public FilesDownload(List<ManifestFile> files, FileDownloadFactory downloadFactory)
    {
        super();
        mFiles = files;
        mDownloadFactory = downloadFactory;
    }

    /**
     * Downloads that succeeded were already removed from mDownloads, so only pending ones are
     * cancelled.
     */
    private void cancelAllDownloads()
    {
        for (IFileDownload download : mDownloads.values())
        {
            if (download == null)
            {
                continue;
            }
            download.cancel();
        }
    }

    private void checkForSuccess()
    {
        // Reached from a file success, and from start when the manifest lists no files.
        if (mDownloads.size() > 0)
        {
            // Any remaining entry means some file has not succeeded yet.
            return;
        }

        if (mListener != null)
        {
            mListener.onFilesDownloadSuccess(this);
        }
    }

    private void failed(final Exception exception)
    {
        // Pending downloads are cancelled before the listener hears of the failure.
        cancelAllDownloads();
        if (mListener != null)
        {
            mListener.onFilesDownloadFailed(this, exception);
        }
    }

    private void notifyProgress()
    {
        // Sums the bytes received over every file and reports them against mTotalbytesExpected,
        // which start computed from positive sizes only.
        long totalBytesReceived = 0;
        for (FileDownloadState state : mDownloadState.values())
        {
            // No progress is reported until every file has started
            if (state.downloadState == 0)
            {
                return;
            }
            totalBytesReceived += state.totalBytesReceived;
        }
        if (mListener != null)
        {
            mListener.onDownloadProgress(this, totalBytesReceived, mTotalbytesExpected);
        }
    }

    public void cancel()
    {
        // Once the flag is set and the maps are cleared, late callbacks find no file for their
        // download and are dropped, including onStart, which does not check the flag.
        mIsCancelled = true;
        cancelAllDownloads();
        mFilesLookup.clear();
        mDownloads.clear();
        mDownloadState.clear();
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, final long totalBytesReceived, final long expectedTotalBytes)
    {
        if (mIsCancelled)
        {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            // should not happen
            return;
        }
        // State is looked up by relative path, so two files with the same path share one entry.
        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        state.totalBytesReceived = totalBytesReceived;
        notifyProgress();
    }

    @Override
    public void onFailedDownload(final IFileDownload download, final int httpStatusCode, final Exception exception)
    {
        if (mIsCancelled)
        {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            return;
        }
        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        state.downloadState = 2;
        failed(exception);
    }

    @Override
    public void onStart(final IFileDownload download)
    {
        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            // should not happen
            return;
        }
        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        state.downloadState = 1;
        notifyProgress();
    }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String destinationPath, final int httpStatusCode)
    {
        if (mIsCancelled)
        {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            // should not happen
            return;
        }
        FileDownloadState state = mDownloadState.get(file.getRelativePath());
        // A file that finished without progress callbacks, such as one copied from disk, counts
        // its full manifest size: size 500 with 0 received becomes 500.
        if (state.totalBytesReceived == 0 && file.getSize() > 0)
        {
            state.totalBytesReceived = file.getSize();
        }
        state.downloadState = 2;
        // Removed before checkForSuccess so that the last success finds the map empty;
        // notifyProgress runs first, so the final total is reported before completion.
        mDownloads.remove(file);
        notifyProgress();
        if (mListener != null)
        {
            mListener.onFileCompleteDownload(this, file, destinationPath);
        }
        checkForSuccess();
    }

    public void start(FilesDownloadListener listener)
    {
        mListener = listener;
        mTotalbytesExpected = 0;

        // Create download task for each file
        for (ManifestFile file : mFiles)
        {
            IFileDownload download = mDownloadFactory.downloadForFile(file);
            // A null download from the factory fails the whole set at once; downloads created so
            // far are cancelled without ever having been started.
            if (download == null)
            {
                failed(null);
                return;
            }
            mDownloads.put(file, download);
            mFilesLookup.put(download, file);
            FileDownloadState state = new FileDownloadState();
            state.downloadState = 0;
            mDownloadState.put(file.getRelativePath(), state);
            if (file.getSize() > 0)
            {
                mTotalbytesExpected += file.getSize();
            }
        }

        // All downloads and states are registered before any download starts, so a callback fired
        // during start already finds its file and the full set of states.
        for (ManifestFile file : mFiles)
        {
            mDownloads.get(file).start(this);
        }
        if (mFiles.isEmpty())
        {
            checkForSuccess();
        }
    }

    public interface FileDownloadFactory
    {
        public IFileDownload downloadForFile(ManifestFile file);
    }

    public interface FilesDownloadListener
    {
        void onDownloadProgress(FilesDownload filesDownload, long totalBytesReceived, long expectedTotalBytes);
        void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String destinationPath);
        void onFilesDownloadFailed(FilesDownload filesDownload, Exception exception);
        void onFilesDownloadSuccess(FilesDownload filesDownload);
    }
}
