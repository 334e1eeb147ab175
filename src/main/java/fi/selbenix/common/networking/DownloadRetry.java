package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

import java.util.Random;

/**
 * Helper class to calculate retry delay between consecutive download request retries.
 * Call shouldRetry to find out if a download should be retried.
 */
public class DownloadRetry {

    private static final int MAX_TRY_COUNT = 5; // If a download fails 5 times in a row, the download is considered failed
    private static final int MIN_RETRY_DELAY = 2; // Minimum time to wait between download retries
    private static final int MAX_RETRY_DELAY = 8; // Maximum time to wait between download retries

    private int mRetryCount = 0; // Number of times the download was retried
    private float mRetryDelayInSeconds = 0; // The retry delay for this attempt, initially no delay
    private long mPreviousBytesReceived = 0; // State of last received bytes

    /**
     * Status 0, any 5xx and 429 are retryable, e.g. 503 / 100 = 5. Other 4xx and all 3xx statuses
     * are not.
     */
    public static boolean isRetryableFailureHTTPStatus(int code) {
        int category = code / 100;
        return (code == 0) ||       // No status code
               (category == 5) ||   // Server side errors
               (code == 429);       // Too many requests
    }

    /**
     * Base delays on successive calls are 2, 4, 8, then 8 for every later call, since the clamp
     * holds values that reached 8. Jitter then adds up to half, e.g. a base of 4 gives 4 to 6
     * seconds.
     */
    private Float jitteredRetryDelay() {
        // Calculate next retry delay, increase by factor of 2
        if (mRetryDelayInSeconds < MIN_RETRY_DELAY) {
            mRetryDelayInSeconds = MIN_RETRY_DELAY;
        } else if (mRetryDelayInSeconds >= MAX_RETRY_DELAY) {
            mRetryDelayInSeconds = MAX_RETRY_DELAY;
        } else {
            mRetryDelayInSeconds *= 2;
        }

        // Add jitter
        float random = new Random().nextFloat(); // Random values from 0 to 1
        float jitter = 0.5f * mRetryDelayInSeconds * random; // Jitter up to half of the delay
        float delay = mRetryDelayInSeconds + jitter; // From delay to 1.5 * delay

        return delay;
    }

    /**
     * Counts one failure. The first four calls return true and set a delay; from the fifth call on
     * it returns false and leaves the out value untouched.
     */
    public boolean shouldRetry(Mutable<Float> outRetryDelayInSeconds) {
        // Download is failed after MAX_TRY_COUNT failures
        mRetryCount++;
        if (mRetryCount >= MAX_TRY_COUNT) return false;

        outRetryDelayInSeconds.setValue(jitteredRetryDelay());

        return true;
    }

    /*
     * A variant of shouldRetry which always retries without delay if the number of received bytes
     * changed since the previous call.
     */
    public boolean shouldRetry(long receivedBytes, Mutable<Float> outRetryDelayInSeconds) {
        // Any change in received bytes, up or down, only moves the byte mark; the retry count and
        // the delay keep their values.
        if (mPreviousBytesReceived != receivedBytes) {
            mPreviousBytesReceived = receivedBytes;
            outRetryDelayInSeconds.setValue(0f);
            return true;
        } else {
            return shouldRetry(outRetryDelayInSeconds);
        }
    }

}
