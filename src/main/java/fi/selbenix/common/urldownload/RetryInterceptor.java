package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Interceptor that does the retries for URLDownloads with certain error codes.
 */
public class RetryInterceptor implements Interceptor {

    /**
     * Does the actual call with check if the response is 416=> Receive all using range not possible.
     *
     * @param chain Current chain.
     * @return Response or nil.
     */
    private static Response doRequest(Chain chain, Request request, long resumeFromValue) {
        // Only requests tagged with a URLDownload get range handling and state updates. Any other
        // request is simply proceeded once per attempt.
        if ((request.tag() instanceof URLDownload)) {
            URLDownload download = (URLDownload) request.tag();
            // The full-file check takes precedence over resuming. The flag is set after a 416 and
            // is never cleared in this class.
            if (download.checkForFullFileInNextRetry()) {
                request = modifyRequestForRetryCheck(request, download);
            } else if (resumeFromValue > 0 && download.getDestinationFile() != null) {
                request = modifyRequestForResume(request, download, resumeFromValue);
            }

            Response response = getResponse(chain, request);
            // This runs before the 416 check and even when the response is null, so the download
            // reflects every attempt.
            CallbackProcessor.updateDownloadWithResponse(download, response);

            // A 416 means the requested range can't be served. Returning null makes intercept
            // retry, and the next attempt starts one byte before the range begin.
            if (response != null && response.code() == 416) {
                download.setCheckForFullFileInNextRetry(true);
                response.close();
                response = null;
            }

            return response;
        } else {
            return getResponse(chain, request);
        }
    }

    /**
     * Checks if the response is good, socket time out can happen so we retry.
     *
     * @param chain Current chain.
     * @return Response or nil when socket time out.
     */
    private static Response getResponse(final Chain chain, final Request request) {
        try {
            return chain.proceed(request);
        } catch (SocketTimeoutException e) {
            Log.error("SocketTimeoutException timeout " + request.url());
            // Null, not an exception, is the signal that makes intercept retry.
            return null;

        } catch (IOException e) {
            //When download was canceled OKHTTP throws an exception, Since the caller knows that the
            //request was canceled it can ignore the error.
            if ("Canceled".equals(e.getMessage())) {
                Log.error("Canceled " + request.url());
            } else {
                Log.error(e);
            }
            // Every failure returns null, so errors become retries rather than propagating out of
            // the chain.
            return null;
        } catch (Exception e) {
            Log.error(e);
        }

        return null;
    }

    /**
     * If the request was tried to resume before a new header indicating to resume from the interupted byte, is set.
     *
     * @param request Current request.
     * @param download Download object.
     * @return Returns the modified request.
     */
    private static Request modifyRequestForResume(final Request request, final URLDownload download,
                                                  long resumeFromValue) {
        Request.Builder newRequest = request.newBuilder();
        RequestFactory.setRangeBegin(download, newRequest, resumeFromValue);

        return newRequest.build();
    }

    /**
     * If there is a request done previously that wasn't successful, the range begins one byte before the
     * previous range begin value to check the previous result.
     *
     * @param request Current request.
     * @param download Download object.
     * @return Returns the modified request.
     */
    public static Request modifyRequestForRetryCheck(final Request request, final URLDownload download) {
        Request.Builder newRequest = request.newBuilder();
        // With a range begin of 5000, the retry asks for bytes from 4999 onward.
        RequestFactory.setRangeBegin(download, newRequest, download.getRangeBeginValue() - 1);

        return newRequest.build();
    }

    /**
     * With a limit of 3 the loop makes up to 4 attempts, because the count is incremented before
     * the loop test.
     */
    public static final int MAX_RETRY_COUNT = 3;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        int retryCount = 0;
        Response response = null;
        int maxRetryCount = MAX_RETRY_COUNT;
        Long previousResumeFromValue = null;
        do {
            if (retryCount > 0) {
                Log.debug("Retry count: " + retryCount);
                // The waits before retries 1, 2 and 3 are 1, 3 and 5 seconds.
                int retryInSecs = retryCount * 2 - 1;
                try {
                    Log.debug("Waiting " + retryInSecs + " seconds.");
                    Thread.sleep(retryInSecs * 1000);
                } catch (InterruptedException e) {
                    // An interrupt only shortens the wait; the next attempt still runs.
                    Log.error(e);
                }
            }

            retryCount++;
            // The first attempt has no stored offset and passes 0, so no resume range is added.
            long seekToByte = (previousResumeFromValue != null) ? previousResumeFromValue : 0;
            response = doRequest(chain, request, seekToByte);

            if (response == null && (request.tag() instanceof URLDownload)) {
                URLDownload download = (URLDownload) request.tag();

                if (download.isCanceled()) {
                    // Cancellation ends the loop with an exception instead of waiting for further
                    // attempts.
                    throw new IOException("download canceled");
                } else if (download.getDestinationFile() != null) {
                    // The first failure records the bytes received so far. Later failures update
                    // the offset only when the last status was 206.
                    if (previousResumeFromValue == null) {
                        previousResumeFromValue = download.getReceivedTotalLength();
                    } else if (download.getHttpStatusCode() == 206) {
                        previousResumeFromValue = download.getReceivedTotalLength();

                        // Reset retry count if bytes were received
                        if (download.getReceivedResponseLength() > 0) {
                            // While a download keeps making progress it is retried without limit,
                            // and the wait restarts at 1 second.
                            retryCount = 0;
                        }
                    }

                    // set this to zero to make sure we treat the download correctly
                    // i.e.: reset mReceivedResponseLength to 0 if we get 200 after we get 206
                    download.resetResponseLengthForResume();
                }
                // A negative limit, including the default -1, keeps MAX_RETRY_COUNT. A limit of 0
                // allows a single attempt.
                if (download.getMaxRetryCount() >= 0) {
                    maxRetryCount = download.getMaxRetryCount();
                }
            }
        } while (response == null && retryCount <= maxRetryCount);

        if (response == null) {
            // Exhausted retries surface as an exception, so callers never receive a null response.
            throw new IOException("No response received after retries");
        }

        return response;
    }
}
