/*
 * Forwards each request down the chain and checks the response. For a redirect status it resolves
 * the Location header against the request URL and refuses the hop unless the scheme stays the same
 * or goes from http to https. When the request is tagged with a URLDownload, the redirect response
 * is recorded on it before the scheme check. Other statuses pass through untouched, and the
 * response is closed before every throw after it was received.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;

/**
 * Interceptor that rejects redirects changing the URL scheme, except upgrades from HTTP to HTTPS.
 */
public class SslRedirectInterceptor implements Interceptor {
    /**
     * Only 301, 302, 303, 307 and 308 are checked. Other codes pass through unchecked.
     */
    private static boolean isRedirectHttpStatusCode(int httpStatusCode) {
        return (httpStatusCode == 301) ||
           (httpStatusCode == 302) ||
           (httpStatusCode == 303) ||
           (httpStatusCode == 307) ||
           (httpStatusCode == 308);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response == null) {
            // A null from proceed becomes an IOException, so callers get a failure rather than a
            // null response.
            throw new IOException();
        }

        // Check response for redirect
        int httpStatusCode = response.code();
        java.net.URL requestUrl = request.url().url();
        if (!isRedirectHttpStatusCode(httpStatusCode)) {
            // Can continue normally
        } else {
            // Redirect found
            String locationHeader = response.header("Location");

            Log.debug("HTTP Redirect (" + httpStatusCode + ") from '" + requestUrl + "' to '" + locationHeader + "'");

            java.net.URL destinationUrl;
            try {
                destinationUrl = new java.net.URL(requestUrl, locationHeader);
            } catch (IOException e) {
                response.close();
                throw e;
            }

            if (request.tag() instanceof URLDownload) {
                URLDownload download = (URLDownload) request.tag();
                CallbackProcessor.updateDownloadWithResponse(download, response);
            }

            // Example: https to http is refused, http to https passes as an upgrade, and https to
            // https passes as unchanged.
            boolean safe = requestUrl.getProtocol().equals(destinationUrl.getProtocol());
            boolean upgrade = requestUrl.getProtocol().equals("http") &&
                              destinationUrl.getProtocol().equals("https");

            if (!(safe || upgrade)) {
                response.close();
                throw new IOException("HTTP scheme changed, not allowing redirect");
            }
        }

        return response;
    }
}
