/*
 * Contract with two steps around an HTTP exchange: configureRequest may change the OkHttp request
 * builder before the request is built, and onFinished then gets the URL, method, status, both
 * header maps, duration and byte counts.
 */
package fi.selbenix.common.interfaces;

import java.net.URL;
import java.util.Map;

import fi.selbenix.okhttp3.Request;

/**
 * Receives the measurements of finished HTTP exchanges.
 */
public interface NetworkMetrics {
    void configureRequest(Request.Builder builder);

    void onFinished(URL url, String method, int statusCode, Map<String, String> requestHeaders,
                    Map<String, String> responseHeaders, long durationMs, long bytesSent, long bytesReceived);
}
