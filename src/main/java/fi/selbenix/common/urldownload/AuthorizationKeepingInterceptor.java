/*
 * Puts back an Authorization header that a request has lost, using the value stored on the
 * URLDownload attached as the request tag. The header is restored only when the request still
 * targets the download's own scheme, host and port, so a credential is never added for any other
 * origin.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.HttpUrl;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.net.URL;

/*
    Interceptor that restores the 'Authorization' header from the request's URLDownload tag
    when the request no longer has it and still goes to the same scheme, host and port as the download.
*/
public class AuthorizationKeepingInterceptor implements Interceptor {

    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        if (request.tag() instanceof URLDownload) {

            URLDownload download = (URLDownload)request.tag();
            String headerValue = download.getRequestHeader("Authorization");

            // Both conditions are needed: the download must carry its own Authorization header,
            // and the outgoing request must lack one.
            boolean neededAuth = (headerValue != null);
            boolean lostAuth = (request.header("Authorization") == null);

            if (neededAuth && lostAuth && isSameOrigin(request.url(), download.getURL())) {
                request = request.newBuilder().addHeader("Authorization", headerValue).build();
            }

        }
        return chain.proceed(request);
    }

    private static boolean isSameOrigin(HttpUrl requestUrl, URL downloadUrl) {
        // A null URL or a URL without a host counts as a different origin, so nothing is added.
        if (requestUrl == null || downloadUrl == null || downloadUrl.getHost() == null) {
            return false;
        }
        int downloadPort = downloadUrl.getPort() != -1 ? downloadUrl.getPort() : downloadUrl.getDefaultPort();
        return requestUrl.scheme().equalsIgnoreCase(downloadUrl.getProtocol())
                && requestUrl.host().equalsIgnoreCase(downloadUrl.getHost())
                && requestUrl.port() == downloadPort;
    }

}
