/*
 * Requests a user token by POSTing an empty JSON body to the configured URL through the appdata
 * download queue. It then reads the "token" field of a reply with status 200. fetchUserToken
 * starts at most one download at a time, and the completion listener reports either the token or a
 * failure to the single TokenListener. A call made while a download is running is ignored and gets
 * no callback.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the analytics server for a new user token: POST to the token URL, answer {"token": "..."}.
 * One request at a time; the listener hears the outcome on the main thread.
 */
public class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final String mUrl;
    private final IAppdataNetworking mNetworking;
    private TokenListener mListener;
    /**
     * Set just before a download is queued and cleared first thing on completion, so the listener
     * may call fetchUserToken again from its own callback.
     */
    private boolean mFetching;

    public AnalyticsUserTokenDownloader(String url, IAppdataNetworking networking) {
        mUrl = url;
        mNetworking = networking;
    }

    @Override
    public void setTokenListener(TokenListener listener) {
        mListener = listener;
    }

    @Override
    public void fetchUserToken() {
        if (mFetching) {
            return;
        }
        URL url = URLDownload.getUrlFromString(mUrl);
        // A URL that cannot be parsed fails at once and leaves mFetching false, so a later call
        // can retry.
        if (url == null) {
            notifyFailure();
            return;
        }
        mFetching = true;
        URLDownload download = mNetworking.getUrlDownloadFactory().downloadToMemory(url);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        download.setBytesToUpload(new byte[0]);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                mFetching = false;
                String token = null;
                if (success && download.getHttpStatusCode() == 200) {
                    try {
                        // A reply without a "token" field gives null here, and the check below
                        // treats that as a failure.
                        token = new JSONObject(download.getResponseAsUTF8String()).optString("token", null);
                    } catch (JSONException | NullPointerException parseError) {
                        Log.error("Invalid token response: " + parseError);
                    }
                }
                // An empty token also counts as a failure; the warning then logs the HTTP status
                // the download reported, e.g. 500.
                if (token == null || token.isEmpty()) {
                    Log.warn("User token download failed: " + download.getHttpStatusCode());
                    notifyFailure();
                } else if (mListener != null) {
                    mListener.onReceivedToken(token);
                }
            }
        });
        mNetworking.queueDownload(download);
    }

    private void notifyFailure() {
        if (mListener != null) {
            mListener.onFailedTokenDownload();
        }
    }
}
