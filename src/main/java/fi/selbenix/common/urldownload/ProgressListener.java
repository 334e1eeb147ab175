package fi.selbenix.common.urldownload;

/**
 * Told how much of a response body has been read.
 */
public interface ProgressListener {
    void onProgressUpdate(long bytesSoFar, long expectedLength);
}
