/*
 * Wraps downloads made by a factory and starts a fresh one after a delay when an attempt fails
 * with a retryable HTTP status or with a 2xx status reported as a failure, or succeeds with a
 * retryable status. A DownloadRetry, created at the first retry, decides whether and how long to
 * wait, using the bytes received when the failed attempt made progress. Each retry calls start
 * again with the same listener, so the listener sees onStart only for the first attempt and
 * progress only when it goes beyond what was already reported. Events are forwarded on the thread
 * that delivers them; only the retry goes through the delayed queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

/**
 * File download that retries after a delay when the download fails with a retryable status.
 */
public class RetryingFileDownload implements IFileDownload, FileDownloadListener {
    public interface TimeoutFileDownloadFactory {
        IFileDownload getFileDownload(int timeout);
    }
    /**
     * Replaced by a new download from the factory on every attempt; cancel acts on the current
     * one.
     */
    private IFileDownload mFileDownload;
    private final TimeoutFileDownloadFactory mDownloadFactory;
    private FileDownloadListener mFileDownloadListener;
    /**
     * Null until the first retry, so it also marks whether any attempt has failed yet.
     */
    private DownloadRetry mDownloadRetry;
    /**
     * Reset to 0 by each start, so it holds only the current attempt's bytes.
     */
    private long mBytesReceived;
    private final RunnableQueue mDelayedRetryQueue;
    /**
     * Kept across attempts: if attempt one reached 500 bytes and the retry reports 200, nothing is
     * forwarded until it passes 500.
     */
    private long mHighestNotifiedReceivedBytes = 0;
    private boolean mCancelled = false;

    public RetryingFileDownload(
            TimeoutFileDownloadFactory downloadFactory,
            RunnableQueue delayedRetryQueue
    ) {
        mDownloadFactory = downloadFactory;
        mDelayedRetryQueue = delayedRetryQueue;
    }

    private void retryDownloadWithStatusCode(final int httpStatusCode, final Exception e) {
        if (mDownloadRetry == null) {
            mDownloadRetry = new DownloadRetry();
        }

        final Mutable<Float> delay = new Mutable<>(0.0f);
        boolean retry = false;
        // An attempt that received bytes is judged by its progress; one with none uses the plain
        // retry decision.
        if (mBytesReceived > 0) {
            retry = mDownloadRetry.shouldRetry(mBytesReceived, delay);
        } else {
            retry = mDownloadRetry.shouldRetry(delay);
        }
        // The delay is in seconds: 1.5 becomes 1500 milliseconds.
        long delayMilliseconds = (long)(delay.getValue() * 1000);
        if (retry) {
            mDelayedRetryQueue.postDelayed(delayMilliseconds, () -> {
                // A cancel during the wait stops the retry from starting.
                if (mCancelled) {
                    return;
                }
                start(mFileDownloadListener);
            });
        } else {
            if (mFileDownloadListener != null) {
                mFileDownloadListener.onFailedDownload(RetryingFileDownload.this, httpStatusCode, e);
            }
        }
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if (mFileDownload != null) {
            mFileDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(
            IFileDownload download,
            long totalBytesReceived,
            long totalBytesExpected
    ) {
        mBytesReceived = totalBytesReceived;
        if (mHighestNotifiedReceivedBytes >= totalBytesReceived) {
            return;
        }
        mHighestNotifiedReceivedBytes = totalBytesReceived;
        if (mFileDownloadListener != null) {
            mFileDownloadListener.onDownloadProgress(RetryingFileDownload.this, totalBytesReceived, totalBytesExpected);
        }
    }

    @Override
    public void onFailedDownload(
            IFileDownload download,
            int httpStatusCode,
            Exception error
    ) {
        // A 2xx status reaching the failure callback is also treated as a retryable failure.
        final boolean isSuccessCode = httpStatusCode / 100 == 2;
        if (DownloadRetry.isRetryableFailureHTTPStatus(httpStatusCode) || isSuccessCode) {
            retryDownloadWithStatusCode(httpStatusCode, error);
        } else {
            mFileDownloadListener.onFailedDownload(RetryingFileDownload.this, httpStatusCode, error);
        }
    }

    @Override
    public void onStart(IFileDownload download) {
        // Only the first attempt starts the download as the listener sees it.
        if (mDownloadRetry == null && mFileDownloadListener != null) {
            mFileDownloadListener.onStart(RetryingFileDownload.this);
        }
    }

    @Override
    public void onSucceedDownloadToPath(
            IFileDownload download,
            String destinationPath,
            int httpStatusCode
    ) {
        if (DownloadRetry.isRetryableFailureHTTPStatus(httpStatusCode)) {
            retryDownloadWithStatusCode(httpStatusCode, null);
            return;
        }
        if (mFileDownloadListener != null) {
            mFileDownloadListener.onSucceedDownloadToPath(RetryingFileDownload.this, destinationPath, httpStatusCode);
        }
    }

    @Override
    public void start(FileDownloadListener listener) {
        if (mCancelled) {
            return;
        }
        mBytesReceived = 0;

        boolean firstAttempt = mDownloadRetry == null;

        mFileDownloadListener = listener;
        // The factory gets 5 for the first attempt and 60 for every retry.
        mFileDownload = mDownloadFactory.getFileDownload(firstAttempt ? 5 : 60);
        mFileDownload.start(this);
    }
}
