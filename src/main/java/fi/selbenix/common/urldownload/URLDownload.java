/*
 * Holds one download: its request settings (URL, method, headers, upload bytes, timeouts, retry
 * limit, range start, destination file) and the response state written back while it runs (status,
 * headers, lengths, ETag, in-memory body). Listener and metrics callbacks are posted to a callback
 * executor, UiThreadExecutor unless another is given, and listener events are dropped if the
 * download is canceled by the time they run. cancel sets a flag and asks the owning queue to
 * cancel it. RetryInterceptor reads the cancel flag, range start, status and received length to
 * decide whether and where to resume.
 */
package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;
import fi.selbenix.common.interfaces.NetworkMetrics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A single URL download with its request settings and response state.
 */
public class URLDownload implements ProgressListener, Cancelable {

    /**
     * Every callback has an empty default, so a subclass overrides only the events it needs; each
     * notify method asserts a listener is set before calling it.
     */
    public abstract static class Listener {

        /**
         * Callback when download is complete.
         *
         * @param download URLDownload that ended.
         * @param success  was the download success.
         * @param e        Exception. Present if success is false, null otherwise.
         */
        public void onCompletion(URLDownload download, boolean success, Exception e) {
        }

        /**
         * Callback when new data is received.
         *
         * @param download URLDownload in progress.
         */
        public void onDownloadProgress(URLDownload download) {
        }

        /**
         * Callback when response is received.
         *
         * @param download URLDownload that received the response.
         */
        public void onReceivedResponse(URLDownload download) {
        }

        /**
         * Callback when url download starts.
         *
         * @param download URLDownload that started.
         */
        public void onStart(URLDownload download) {
        }
    }

    /**
     * Lets a caller skip the body based on status, method and headers; the constructor installs a
     * default.
     */
    public interface ResponseInterceptor {
        /**
         * If this function returns false then the body of the response will not be downloaded.
         *
         * @param httpCode HTTP Status code of the request
         * @param requestMethod Request method of the request
         * @param responseHeaders Headers of the response.
         * @return true for body downloaded false for not downloading the body.
         */
        boolean shouldDownloadBody(int httpCode, RequestMethod requestMethod, Map<String, String> responseHeaders);
    }

    /**
     * Request body to send; its length is what metrics report as bytes sent.
     */
    private byte[] mBytesToUpload;
    private boolean mCanTryResume;
    private long mDownloadStartTime;
    private byte[] mDownloadedBytes;
    /**
     * Body length of the current response from progress updates; a negative value means unknown
     * and makes getExpectedTotalContentLength return -1.
     */
    private long mExpectedContentLength = 0;
    private int mHttpStatusCode;
    private Listener mListener;
    /**
     * Bytes received in the current response only, not counting the range start; RetryInterceptor
     * zeroes it between attempts.
     */
    private long mReceivedResponseLength = 0;

    private NetworkMetrics mMetricsListener;
    private URLDownloadQueue mQueue;
    /**
     * Byte offset the range request starts from; added to response-relative counts only when the
     * status is 206.
     */
    private long mRangeBeginValue;
    private Map<String, String> mRequestHeaders;
    private Map<String, String> mResponseHeaders;
    private ResponseInterceptor mResponseInterceptor;

    /* timeout values are in milliseconds */
    public static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
    public static final int DEFAULT_READ_TIME_OUT_IN_MS = 10000;
    /**
     * A negative value leaves RetryInterceptor on its own limit of three retries.
     */
    public static final int DEFAULT_MAX_RETRY_COUNT = -1;

    public static final int DEFAULT_CALL_TIME_OUT_IN_MS = 20000;

    private boolean mIsCanceled;
    private final File mDestinationFile;
    private RequestMethod mRequestMethod;
    private int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
    private int mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
    private String mEtag;
    private String mContentType;
    private final URL mURL;
    /**
     * Set by RetryInterceptor after a 416 so the next attempt requests from one byte before the
     * range start.
     */
    private boolean mCheckForFullFileInNextRetry;

    // Last update time to avoid too many updates
    private long mLastProgressUpdateTimestamp = 0;
    /**
     * Listener and metrics callbacks run on this executor rather than on the thread that triggers
     * them.
     */
    private final Executor mCallbackExecutor;

    public enum RequestMethod {
        GET, POST, DELETE
    }

    public URLDownload(URL URL) {
        this(URL, null, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(URL URL, File destinationFile) {
        this(URL, destinationFile, UiThreadExecutor.INSTANCE);
    }

    /**
     * A null destinationFile keeps the body in memory instead. The method starts as GET and
     * resuming is allowed.
     */
    public URLDownload(URL URL, File destinationFile, Executor callbackExecutor) {

        this.mURL = URL;
        this.mCallbackExecutor = callbackExecutor;

        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true;
        this.mDestinationFile = destinationFile;

        mResponseInterceptor = new ResponseInterceptor() {
            @Override
            public boolean shouldDownloadBody(int httpCode, RequestMethod requestMethod,
                                              Map<String, String> responseHeaders) {
                // Example: GET with 204 skips the body, while POST with 204 downloads it because
                // 204 / 100 == 2.
                switch (requestMethod) {
                    // GET bodies are downloaded only for full or partial content
                    case GET:
                        return httpCode == 200 || httpCode == 206;
                    default:
                        return (httpCode / 100) == 2;
                }
            }

        };
    }

    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    private long getNumBytesToSend() {
        return (mBytesToUpload != null) ? mBytesToUpload.length : 0;
    }

    /**
     * Logs and returns null on a malformed string instead of throwing.
     */
    public static URL getUrlFromString(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.error(e);
        }
        return null;
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    /**
     * A second call returns early, so the queue is asked only once; it is asked at all only if
     * setQueue was called.
     */
    @Override
    public void cancel() {
        if (isCanceled()) {
            return;
        }

        mIsCanceled = true;

        if (mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * Valid only for in-memory downloads; an empty array stands in when no body was stored, so the
     * result is never null.
     */
    public byte[] getDownloadedBytes() {
        if (mDestinationFile != null) {
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has " +
                                            "been set.");
        }

        return (mDownloadedBytes != null) ? mDownloadedBytes : new byte[0];
    }

    public String getEtag() {
        return mEtag;
    }

    /**
     * Gives the whole file size. Example: range start 1000 with 4000 bytes expected in a 206
     * response gives 5000; a 200 gives 4000 unchanged.
     */
    public long getExpectedTotalContentLength() {
        long result = getExpectedContentLength();
        if (result < 0) {
            return -1;
        }

        if (getHttpStatusCode() == 206) {
            result += mRangeBeginValue;
        }

        return result;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /**
     * Same offset rule for bytes received: range start 1000 and 250 bytes in a 206 response give
     * 1250, which RetryInterceptor uses as the resume point.
     */
    public long getReceivedTotalLength() {
        long result = mReceivedResponseLength;

        if (getHttpStatusCode() == 206) {
            result += mRangeBeginValue;
        }

        return result;
    }

    public String getRequestHeader(String header) {
        String result = null;
        if (mRequestHeaders != null) {
            result = mRequestHeaders.get(header);
        }

        return result;
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public String getResponseAsUTF8String() {
        byte[] data = getDownloadedBytes();
        return new String(data, Charset.forName("UTF-8"));
    }

    /**
     * Compares lowercased keys under Locale.US, so "content-type" finds "Content-Type"; null keys
     * are skipped and the first match wins.
     */
    public String getResponseHeader(String responseHeader) {
        if (mResponseHeaders == null) {
            return null;
        }

        // Headers are case-insensitive, search from headers
        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            String findHeader = entry.getKey();
            if (findHeader == null) {
                continue;
            }
            if (findHeader.toLowerCase(Locale.US).equals(responseHeader.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }

        return null;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public URL getURL() {
        return mURL;
    }

    /**
     * True when any of the three timeouts differs from its default; needsCustomClient returns
     * this.
     */
    public boolean hasCustomTimeout() {
        return !(mReadTimeout == DEFAULT_READ_TIME_OUT_IN_MS && mConnectTimeout == DEFAULT_CONNECT_TIME_OUT_IN_MS &&
                 mCallTimeout == DEFAULT_CALL_TIME_OUT_IN_MS);
    }

    @Override
    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void markDownloadStartTime() {
        // nanoTime serves only for measuring the duration that notifyMetricsListener reports.
        mDownloadStartTime = System.nanoTime();
    }

    public boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    /**
     * The cancel check runs when the task executes, not when it is posted, so a cancel in between
     * suppresses the event.
     */
    public void notifyListenerOnDownloadComplete(final boolean success, final Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);

        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onCompletion(URLDownload.this, success, e);
            }
        });
    }

    public void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }

                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    /**
     * Duration is taken on the calling thread, e.g. 250,000,000 ns gives 250 ms. Unlike listener
     * events, this callback is not skipped on cancel.
     */
    public void notifyMetricsListener() {
        if (mMetricsListener == null) {
            return;
        }

        final long durationMs = (System.nanoTime() - mDownloadStartTime) / 1000000;

        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMetricsListener.onFinished(getURL(), requestMethodString(), getHttpStatusCode(),
                                            getRequestHeaders(), getResponseHeaders(), durationMs, getNumBytesToSend(),
                                            mReceivedResponseLength);
            }
        });
    }

    @Override
    public void onProgressUpdate(long numBytesReceivedSofar, long expectedContentLength) {
        mReceivedResponseLength = numBytesReceivedSofar;
        mExpectedContentLength = expectedContentLength;

        // Only update every 100th millisecond
        long now = System.currentTimeMillis();
        if ((now - mLastProgressUpdateTimestamp) > 100) {
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = now;
        }
    }

    public String requestMethodString() {
        // The default branch guards against enum values added without a matching case.
        switch (mRequestMethod) {
            case GET:
                return "GET";

            case POST:
                return "POST";

            case DELETE:
                return "DELETE";

            default:
                throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
    }

    /**
     * Clears per-attempt state and the cancel flag so the object can run again; request settings,
     * range start, expected length, response headers, ETag and the full-file check flag are kept.
     */
    public void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadStartTime = 0;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
    }

    /**
     * Keeps a following 200 from being counted on top of bytes from an earlier 206 attempt.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    public void setBasicAuthentication(String username, String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    public void setBearerToken(String token) {
        // Replaces any existing Authorization header, as setBasicAuthentication does.
        setRequestHeader("Authorization", "Bearer " + token);
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public void setCallTimeout(int callTimeout) {
        mCallTimeout = callTimeout;
    }

    public void setCanTryResume(boolean canTryResume) {
        this.mCanTryResume = canTryResume;
    }

    public void setCheckForFullFileInNextRetry(final boolean checkForFullFileInNextRetry) {
        mCheckForFullFileInNextRetry = checkForFullFileInNextRetry;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setDownloadedBytes(final byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    public void setEtag(final String eTag) {
        mEtag = eTag;
    }

    public void setExpectedContentLength(final long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public void setNetworkMetrics(NetworkMetrics networkStatisticsListener) {
        mMetricsListener = networkStatisticsListener;
    }

    public void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * Creates the map on first use; a null value removes the header. Keys are case-sensitive here,
     * so "authorization" and "Authorization" would be separate entries.
     */
    public void setRequestHeader(String header, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        if (value != null) {
            mRequestHeaders.put(header, value);
        } else {
            mRequestHeaders.remove(header);
        }
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.mRequestMethod = requestMethod;
    }

    public void setResponseHeaders(final Map<String, String> responseHeaders) {
        this.mResponseHeaders = responseHeaders;
    }

    public void setResponseInterceptor(final ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    /**
     * Logs a warning and leaves the headers unchanged when either part is null.
     */
    public void setBasicAuthentication(String username, String password, Charset charset) {
        if (username == null || password == null) {
            Log.warn("Username or password is nil");
            return;
        }
        String authorization = username + ":" + password;
        // Base64.NO_WRAP keeps the encoded "username:password" on one line, as a header value
        // needs.
        setRequestHeader("Authorization",
                         "Basic " + Base64.encodeToString(authorization.getBytes(charset), Base64.NO_WRAP));
    }

    @Override
    public String toString() {
        // Uses the identity-style hash from super.hashCode and shows only the URL.
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{" +
               "mURL=" + mURL +
               '}';
    }
}
