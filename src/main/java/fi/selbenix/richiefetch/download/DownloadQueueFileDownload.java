/*
 * Adapts a URLDownload from a download queue to the IFileDownload interface. Start builds the
 * URLDownload for the URL and destination file and sets this object as its listener. It also sets
 * read and connect timeouts and no retries, then queues the URLDownload with the given priority.
 * The URLDownload callbacks are translated into FileDownloadListener calls.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadQueueFileDownload extends URLDownload.Listener implements IFileDownload
{
    private URLDownload mDownload;
    private boolean mIsCancelled = false;
    private FileDownloadListener mListener;
    private boolean mPrioritized;

    private final String mUrl;
    private final int mTimeoutInSeconds;
    private final String mDestinationPath;
    private final IUrlDownloadQueue mDownloadQueue;

    public DownloadQueueFileDownload(String url, int timeoutInSeconds, String destinationPath, IUrlDownloadQueue downloadQueue, boolean prioritized)
    {
        super();
        mUrl = url;
        mTimeoutInSeconds = timeoutInSeconds;
        mDestinationPath = destinationPath;
        mDownloadQueue = downloadQueue;
        mPrioritized = prioritized;
    }

    @Override
    public void cancel()
    {
        mIsCancelled = true;
        if (mDownload != null)
        {
            mDownload.cancel();
        }
    }

    @Override
    public void onCompletion(URLDownload pDownload, boolean pSuccess, Exception pException)
    {
        if (mListener == null)
        {
            // Listener was never set
            return;
        }
        // A completed exchange with a non-2xx status (404, 503...) did not deliver the file.
        if (pSuccess && pDownload.getHttpStatusCode() / 100 == 2)
        {
            // Integer division keeps only the hundreds digit: 200 and 206 give 2 and succeed,
            // while 304 gives 3 and fails.
            mListener.onSucceedDownloadToPath(this, mDestinationPath, pDownload.getHttpStatusCode());
        }
        else
        {
            mListener.onFailedDownload(this, pDownload.getHttpStatusCode(), pException);
        }
    }

    @Override
    public void onStart(URLDownload pDownload)
    {
        if (mListener != null)
        {
            mListener.onStart(this);
        }
    }

    @Override
    public void onDownloadProgress(URLDownload pDownload)
    {
        if (mListener != null)
        {
            // Forwards the received and expected byte counts straight from the URLDownload.
            mListener.onDownloadProgress(this, pDownload.getReceivedTotalLength(), pDownload.getExpectedTotalContentLength());
        }
    }

    @Override
    public void start(FileDownloadListener pListener)
    {
        // Cancelling before start means the URLDownload is never created; cancelling after start
        // cancels it.
        if (mIsCancelled)
        {
            return;
        }
        mListener = pListener;
        try
        {
            mDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(new URL(mUrl), new File(mDestinationPath));
        }
        catch (MalformedURLException malformedURLException)
        {
            // An unparseable URL fails at once with status -1, and nothing is queued.
            mListener.onFailedDownload(this, -1, malformedURLException);
            return;
        }

        mDownload.setListener(this);
        // Timeouts are given in seconds and converted to milliseconds, so 30 becomes 30000.
        mDownload.setReadTimeout(mTimeoutInSeconds * 1000);
        mDownload.setConnectTimeout(mTimeoutInSeconds * 1000);
        // With zero retries, each attempt is a single request.
        mDownload.setMaxRetryCount(0);


        mDownloadQueue.queueDownload(mDownload, mPrioritized);
    }
}
