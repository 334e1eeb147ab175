/*
 * Contract for a queue of URLDownload jobs: downloads can be queued, optionally with priority, or
 * all cancelled, and the HTTP client and download factory are exposed.
 */
package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.rxjava.Single;

public interface IUrlDownloadQueue {

    void cancelAllDownloads();
    Single<OkHttpClient> getAppdataHttpClient();
    UrlDownloadFactory getUrlDownloadFactory();
    void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download);
    void queueDownload(URLDownload urlDownload);
    void queueDownload(URLDownload urlDownload, boolean priority);

}
