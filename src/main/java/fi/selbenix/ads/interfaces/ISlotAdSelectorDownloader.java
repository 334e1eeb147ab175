/*
 * Downloads the ad selector; it takes the last known ETag and a listener for the result.
 */
package fi.selbenix.ads.interfaces;

public interface ISlotAdSelectorDownloader {
    void download();

    void setEtag(String etag);

    void setListener(SlotAdSelectorDownloaderListener listener);
}
