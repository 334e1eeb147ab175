/*
 * Fetches the ad selector through a shared download queue, one request at a time. It sends the
 * last known etag as If-None-Match and hands 200 or 206 bodies, with their etag, to the listener.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

public class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private final URLDownload mAdSelectorDownload;
    private final IUrlDownloadQueue mDownloadQueue;
    private SlotAdSelectorDownloaderListener mListener;
    private boolean mIsDownloading = false;
    private String mEtag;

    public SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload download) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = download;
        // Resume is disabled, so each fetch transfers the whole selector.
        download.setCanTryResume(false);
        download.setListener(this);
        download.setRequestHeader("Richie-SDK-Version", "202108010");
    }

    @Override
    public void download() {
        // A second call while a download is queued or running is dropped.
        if (mIsDownloading) {
            return;
        }

        if (mEtag != null) {
            // Added only once an etag is known; the header then stays on the reused download
            // object for every later request.
            mAdSelectorDownload.setRequestHeader("If-None-Match",mEtag);
        }

        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(URLDownload download, boolean success, Exception why) {
        // setListener must be called before the first download completes.
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }

        // Cleared before the status checks, so a failed attempt still allows the next download()
        // to queue.
        mIsDownloading = false;

        boolean success_200 = download.getHttpStatusCode() == 200;
        boolean success_206 = download.getHttpStatusCode() == 206;
        // Transport success alone is not enough; for example, a 304 or 404 response is ignored and
        // the etag is kept.
        success = success && (success_200 || success_206);
        if (!success) {
            return;
        }

        String contents = download.getResponseAsUTF8String();
        if (contents != null) {
            String etag = download.getEtag();
            mListener.onAdSelectorDownloaded(contents, etag);
            // Stored after the listener runs; a null body leaves the previous etag unchanged.
            setEtag(etag);
        }
    }

    @Override
    public void setEtag(final String etag) {
        mEtag = etag;
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }
}
