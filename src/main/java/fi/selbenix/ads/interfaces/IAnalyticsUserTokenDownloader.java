/*
 * Fetches an analytics user token on request and reports success or failure to the TokenListener
 * given by setTokenListener.
 */
package fi.selbenix.ads.interfaces;

public interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        void onReceivedToken(String token);

        void onFailedTokenDownload();
    }

    void setTokenListener(TokenListener listener);

    void fetchUserToken();
}
