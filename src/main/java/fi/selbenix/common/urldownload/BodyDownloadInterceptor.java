/*
 * Writes the response body for requests tagged with a URLDownload before the call completes. It
 * records status and headers on the download, lets the download's response interceptor decide
 * whether to read the body, and then streams the body through BodyDownload. A canceled download or
 * a failed body write turns into an IOException, so the call fails instead of returning a
 * response.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;
import fi.selbenix.okhttp3.ResponseBody;

import java.io.IOException;

public class BodyDownloadInterceptor implements Interceptor {

    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        // The request goes on first; everything below works on the response that comes back.
        final Response response = chain.proceed(request);
        final ResponseBody responseBody = response.body();

        if (responseBody != null) {

            if (request.tag() instanceof URLDownload) {

                URLDownload urlDownload = (URLDownload)request.tag();

                // A download canceled while the request was in flight ends as a failure, after
                // releasing the body.
                if (urlDownload.isCanceled()) {
                    responseBody.close();
                    throw new IOException("download is canceled");
                }

                // Status, headers and ETag are set before listeners are notified, so they can read
                // them.
                CallbackProcessor.updateDownloadWithResponse(urlDownload, response);

                urlDownload.notifyListenerOnReceivedResponse();

                // When the body is not wanted, the response is returned with its body already
                // closed.
                if (!urlDownload.getResponseInterceptor().shouldDownloadBody(response.code(),
                        urlDownload.getRequestMethod(),
                        urlDownload.getResponseHeaders())) {
                    responseBody.close();
                    return response;
                }

                urlDownload.notifyListenerOnDownloadProgress();
                // OkHttp gives -1 when the length is unknown, so only a declared length of 1 takes
                // the shortcut below.
                long bodyLength = responseBody.contentLength();
                boolean success = false;
                // A one-byte body while checking for the full file means the file on disk is already complete
                if (urlDownload.checkForFullFileInNextRetry() && bodyLength == 1) {
                    success = true;
                    Log.debug("Full file exists on disk already.");
                    urlDownload.onProgressUpdate(bodyLength, bodyLength);
                } else {
                    success = BodyDownload.downloadBody(urlDownload, responseBody);
                }
                // The body is closed here on both paths, including the shortcut that never read
                // it.
                responseBody.close();

                if (!success) {
                    throw new IOException("body download failed"); // Makes the call fail instead of completing with a response
                }

                // Progress is reported a second time once the body is fully written.
                urlDownload.notifyListenerOnDownloadProgress();
                return response;

            }
        }

        return response;
    }

}
