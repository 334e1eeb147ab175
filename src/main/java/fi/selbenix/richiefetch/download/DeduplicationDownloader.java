/*
 * Wraps another file download factory so that requests sharing a hash id share one real download.
 * Each request gets its own DeduplicatedFileDownload handle, and the handles for one hash id are
 * added to a single MultilistenerDownload kept in a map. The first handle started asks the wrapped
 * factory for the real download and starts it with the MultilistenerDownload as its listener.
 * Cancelling a handle detaches it, and once no handles remain the real download is cancelled. When
 * the shared download succeeds, fails or is abandoned, its map entry is set to null, so the next
 * request for that hash id builds a fresh MultilistenerDownload.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class DeduplicationDownloader
    implements IManifestFileDownloadFactory, MultilistenerDownload.RichieFetchMultilistenerDownloadListener
{
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDownloadDir;
    private final HashMap<String, MultilistenerDownload> mDownloadsByHashId = new HashMap<>();
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DeduplicationDownloader(IManifestFileDownloadFactory manifestFileDownloadFactory,
                                   String downloadDir,
                                   Executor fileSystemExecutor,
                                   RunnableQueue callbackQueue)
    {
        super();
        mManifestFileDownloadFactory = manifestFileDownloadFactory;
        mDownloadDir = downloadDir;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long fileSize, String pTmpDestinationPath, boolean prioritized)
    {
        // Hash ids containing a '..' segment get a handle that, once started, reports failure with
        // status -1 and never reaches the file system.
        if (!isContainedRelativePath(hashId))
        {
            DeduplicatedFileDownload rejectedDownload = new DeduplicatedFileDownload(pTmpDestinationPath);
            rejectedDownload.setStartFunction((FileDownloadListener listener) ->
                listener.onFailedDownload(rejectedDownload, -1, new IOException("Invalid hash id: " + hashId)));
            return rejectedDownload;
        }
        // The real download is written to downloadDir/hashId, not to the caller's temporary path,
        // which only the handle keeps.
        String destinationPath = new File(mDownloadDir, hashId).getAbsolutePath();
        MultilistenerDownload download = mDownloadsByHashId.get(hashId);

        if (download == null)
        {
            download = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
            mDownloadsByHashId.put(hashId, download);
            download.setListener(this);
            download.hashId = hashId;
        }

        MultilistenerDownload finalDownload = download;
        DeduplicatedFileDownload deduplicatedDownload = new DeduplicatedFileDownload(pTmpDestinationPath);
        deduplicatedDownload.setStartFunction((FileDownloadListener listener) -> {
            // Only the first handle started for this hash id creates and starts the real download;
            // later starts do nothing here, since their handle was already added as a listener
            // below.
            if (!finalDownload.isStarted)
            {
                finalDownload.isStarted = true;
                finalDownload.download =
                mManifestFileDownloadFactory.getFileDownload(url, hashId, fileSize, destinationPath, prioritized);
                finalDownload.download.start(finalDownload);
            }
        });
        deduplicatedDownload.setCancelFunction((DeduplicatedFileDownload fileDownload) -> {
            finalDownload.removeListenerDownload(fileDownload);
            // If no handle was ever started, download is still null and only the map entry is
            // cleared.
            if (finalDownload.numListeners() == 0)
            {
                if (finalDownload.download != null)
                {
                    finalDownload.download.cancel();
                    finalDownload.download = null;
                }

                // Also remove it from the cache
                mDownloadsByHashId.put(hashId, null);
            }
        });
        finalDownload.addListenerDownload(deduplicatedDownload);

        return deduplicatedDownload;
    }

    private static boolean isContainedRelativePath(String relativePath)
    {
        if (relativePath == null)
        {
            return true;
        }
        // Splits on both '/' and '\'; 'a/../b' yields a, .., b and is rejected, while 'a..b' is a
        // single part and passes.
        for (String part : relativePath.split("[/\\\\]"))
        {
            if (part.equals(".."))
            {
                return false;
            }
        }
        return true;
    }

    // ------------------------------- MultilistenerDownload.RichieFetchMultilistenerDownloadListener -------------------------------

    @Override
    public void onFailedDownload(MultilistenerDownload multilistenerDownload, Exception exception)
    {
        String hashId = multilistenerDownload.hashId;
        mDownloadsByHashId.put(hashId, null);
    }

    @Override
    public void onSucceedDownloadToPath(MultilistenerDownload multilistenerDownload, String tempPath)
    {
        mDownloadsByHashId.put(multilistenerDownload.hashId, null);
    }
}
