/*
 * Completes a download by copying an existing local file when one of the candidate paths holds it,
 * and otherwise starts a fallback download. The search and copy run on the file system executor.
 * The outcome, either the success callback or the fallback's start, is posted to the callback
 * queue, so listeners are always called there.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload
{
    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> potentialPaths,
                                        String destinationPath,
                                        IFileDownload fallbackDownload,
                                        Executor fileSystemExecutor,
                                        RunnableQueue callbackQueue)
    {
        super();
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }


    /**
     * Tries candidates in list order and stops at the first existing regular file that copies to
     * the destination; a missing path, a directory or a failed copy moves on to the next, and an
     * empty list returns false.
     */
    private boolean findAndCopyFile()
    {
        for (String potentialPath : mPotentialPaths)
        {
            // Cancellation is checked only between candidates, so a copy already in progress runs
            // to its end.
            if (mIsCancelled)
            {
                return false;
            }

            File existingFile = new File(potentialPath);
            if (existingFile.exists() && !existingFile.isDirectory())
            {
                Boolean copyResult = Helpers.copyFile(new File(potentialPath), new File(mDestinationPath));
                if (copyResult)
                {
                    return true;
                }
            }

        }

        return false;
    }

    // -------------------------- IFileDownload Impl --------------------------

    @Override
    public void cancel()
    {
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener)
    {
        mFileSystemExecutor.execute(() -> {
            if (findAndCopyFile())
            {
                // No HTTP exchange took place, so 0 is passed as the status code.
                mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(this, mDestinationPath, 0));
            }
            else
            {
                mCallbackQueue.post(() -> mFallbackDownload.start(listener));
            }
        });
    }
}
