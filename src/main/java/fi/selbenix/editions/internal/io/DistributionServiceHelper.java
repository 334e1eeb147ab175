package fi.selbenix.editions.internal.io;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

/**
 * Requests to the distribution service of the preview (author) build.
 */
public class DistributionServiceHelper {

    public interface DistributionServiceCallback {
        /**
         * Called on the main thread with the finished request; closedNormally is false when it
         * failed or was cancelled.
         */
        void onRequestFinished(URLDownload download, boolean closedNormally, Exception exception);
    }

    private final String mServiceUrl;
    private final IAppdataNetworking mNetworking;
    private final String mMetadataUrlFormat;
    private final String mQuery;

    /**
     * @param serviceUrl        base address of the distribution service
     * @param metadataUrlFormat address of an account's metadata, with %s for its app id
     * @param query             query string added to service requests, "" for none
     */
    public DistributionServiceHelper(String serviceUrl, IAppdataNetworking networking, String metadataUrlFormat, String query) {
        mServiceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        mNetworking = networking;
        mMetadataUrlFormat = metadataUrlFormat;
        mQuery = query;
    }

    /**
     * Asks the service which accounts the given credentials ("Basic ...") open. The answer is
     * {"authenticated": bool, "accounts": [...]}.
     */
    public void performAuthenticateRequestWithBasicAuthorization(String encodedAuthorization, final DistributionServiceCallback callback) {
        final URL url = URLDownload.getUrlFromString(mServiceUrl + "/authenticate" + (mQuery.isEmpty() ? "" : "?" + mQuery));
        final URLDownload download = new URLDownload(url);
        download.setRequestHeader("Authorization", encodedAuthorization);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                callback.onRequestFinished(download, success, e);
            }
        });
        mNetworking.queueDownload(download);
    }
}
