package fi.selbenix.richiefetch.download;

public interface FileDownloadListener
{
    void onStart(IFileDownload download);

    void onDownloadProgress(IFileDownload download, long totalBytesReceived, long expectedTotalBytes);

    /**
     * @param exception null when the failure has no exception (for example an HTTP error status)
     */
    void onFailedDownload(IFileDownload download, int httpStatusCode, Exception exception);

    void onSucceedDownloadToPath(IFileDownload download, String destinationPath, int httpStatusCode);
}
