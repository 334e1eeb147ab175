/*
 * Builds a network file download for a URL and destination path as a RetryingFileDownload. The
 * retrying wrapper receives the background queue and a factory that creates a new
 * DownloadQueueFileDownload for a given timeout in seconds, bound to this URL, destination, queue
 * and priority.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.RunnableQueue;

public class FileDownloadFactory implements IFileDownloadFactory
{
    private final IUrlDownloadQueue mDownloadQueue;
    private final RunnableQueue mBackgroundQueue;

    public FileDownloadFactory(IUrlDownloadQueue downloadQueue, RunnableQueue backgroundQueue)
    {
        mDownloadQueue = downloadQueue;
        mBackgroundQueue = backgroundQueue;
    }

    @Override
    public IFileDownload getFileDownload(final String url, final String destinationPath, boolean prioritized)
    {
        RetryingFileDownload.TimeoutFileDownloadFactory factory = timeoutInSeconds ->
                new DownloadQueueFileDownload(url, timeoutInSeconds, destinationPath, mDownloadQueue, prioritized);

        return new RetryingFileDownload(factory, mBackgroundQueue);
    }
}
