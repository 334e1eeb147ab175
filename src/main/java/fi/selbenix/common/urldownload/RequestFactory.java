/*
 * Builds the OkHttp Request for a URLDownload: URL, the download itself as tag, ASCII-only request
 * headers, a Range header to resume a partly downloaded file, and a body for POST and DELETE.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.okhttp3.MediaType;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.RequestBody;

import java.io.File;
import java.util.Map;

public class RequestFactory {
    public static Request createRequest(URLDownload urlDownload) {
        // The tag is how the interceptors find the URLDownload behind a request.
        Request.Builder requestBuilder = new Request.Builder().url(urlDownload.getURL()).tag(urlDownload);

        Map<String, String> requestHeaders = urlDownload.getRequestHeaders();
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                // OkHttp rejects header names and values with non-ASCII characters, so the text is
                // reduced first.
                final String name = HeaderUtils.lossyConvertToAscii(entry.getKey());
                final String value = HeaderUtils.lossyConvertToAscii(entry.getValue());
                requestBuilder.addHeader(name, value);
            }
        }

        final File destinationFile = urlDownload.getDestinationFile();
        if (destinationFile != null) {
            // Resumes from the current file length: a 1000-byte file gives "bytes=1000-".
            if (destinationFile.exists() && urlDownload.canTryResume()) {
                setRangeBegin(urlDownload, requestBuilder, destinationFile.length());
            }
        }

        // Any other method stays at the builder default, GET, with no body.
        if (urlDownload.getRequestMethod() == URLDownload.RequestMethod.POST) {
            requestBuilder.post(getRequestBody(urlDownload));
        } else if (urlDownload.getRequestMethod() == URLDownload.RequestMethod.DELETE) {
            requestBuilder.delete(getRequestBody(urlDownload));
        }

        return requestBuilder.build();
    }

    private static RequestBody getRequestBody(final URLDownload urlDownload) {
        byte[] bytesToUpload = urlDownload.getBytesToUpload();
        // A download with no bytes to upload sends an empty body.
        byte[] bytes = bytesToUpload != null ? bytesToUpload : new byte[0];
        final MediaType mediaType;

        if (urlDownload.getContentType() != null) {
            // MediaType.parse gives null for an unparsable string, so the body is then sent
            // without a content type.
            mediaType = MediaType.parse(urlDownload.getContentType());
        } else {
            mediaType = null;
        }
        return RequestBody.create(bytes, mediaType);
    }

    public static void setRangeBegin(final URLDownload urlDownload, final Request.Builder requestBuilder, final long value) {
        // The start offset is also stored on the download, and header replaces any Range added
        // from the request headers above.
        urlDownload.setRangeBeginValue(value);
        requestBuilder.header("Range", "bytes=" + value + "-");
    }
}
