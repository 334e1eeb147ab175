/*
 * Serves as the OkHttp callback for one URLDownload and reports how it ended: the download's own
 * listeners, the metrics listener, and finally the queue's Listener. Status code, headers and ETag
 * reach the download earlier, through updateDownloadWithResponse called from
 * BodyDownloadInterceptor. Successful responses with a status above 403 may also send an error
 * report whose title holds a shortened URL.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.Callback;
import fi.selbenix.okhttp3.HttpUrl;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

public class CallbackProcessor implements Callback {

    public interface Listener {
        void onDownloadCompleted(URLDownload download);
    }

    private final URLDownload mDownload;
    private final Listener mListener;

    public CallbackProcessor(URLDownload download, Listener listener) {
        mDownload = download;
        mListener = listener;
    }

    /**
     * No report is sent when the URL cannot be shortened; the full URL goes only into the details
     * map.
     */
    private void sendErrorReport() {
        URL fullUrl = mDownload.getURL();
        String truncatedUrl = truncatedUrl(fullUrl);
        if (truncatedUrl != null) {
            HashMap<String, Object> details = new HashMap<String, Object>();
            details.put("URL", fullUrl.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("HTTP status code " + mDownload.getHttpStatusCode() + " for URL: " + truncatedUrl, "Error details", details);
        }
    }
    private static String truncatedUrl(URL url) {
        try {
            HttpUrl httpUrl = HttpUrl.get(url);
            HttpUrl.Builder truncatedHttpUrl = new HttpUrl.Builder().scheme(httpUrl.scheme()).host(httpUrl.host());

            int i = 0;
            for (String pathSegment : httpUrl.encodedPathSegments()) {
                truncatedHttpUrl.addPathSegment(pathSegment);
                i++;
                if (i >= 3) break;
            }

            return truncatedHttpUrl.build().toString();

        } catch (Exception e) {
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }
    }

    /**
     * A null response leaves the download unchanged.
     */
    public static void updateDownloadWithResponse(URLDownload urlDownload, Response response) {
        if (response == null) return;

        urlDownload.setHttpStatusCode(response.code());
        urlDownload.setResponseHeaders(HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()));
        urlDownload.setEtag(response.header("ETag"));
    }

    /**
     * The queue's Listener is called last, after the download's own listeners and the metrics
     * listener.
     */
    public void onFailure(Call call, IOException exception) {
        Log.debug("Download failed for URL: " + mDownload.getURL());
        mDownload.notifyListenerOnDownloadComplete(false, exception);
        mDownload.notifyMetricsListener();
        mListener.onDownloadCompleted(mDownload);
    }

    public void onResponse(Call call, final Response response) throws IOException {
        // A canceled download reports nothing, not even to the queue's Listener.
        if (mDownload.isCanceled()) {
            return;
        }
        Log.debug("Download completed successfully, URL: " + mDownload.getURL() + ", status: " + mDownload.getHttpStatusCode());
        mDownload.notifyMetricsListener();
        mDownload.notifyListenerOnDownloadComplete(true, null);
        // Status 404 or 500 is reported, while 403 and lower are not, unless reporting is turned
        // off in the settings.
        if (    mDownload.getHttpStatusCode() > 403
            && !UrlDownloadQueueSettings.INSTANCE.isErrorReportingDisabled()) {
            sendErrorReport();
        }
        mListener.onDownloadCompleted(mDownload);
    }

}
