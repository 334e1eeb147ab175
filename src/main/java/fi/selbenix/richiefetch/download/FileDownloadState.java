package fi.selbenix.richiefetch.download;

/**
 * Progress of one file in a FilesDownload: downloadState 0 = not started, 1 = started, 2 = done.
 */
public class FileDownloadState
{
    public int downloadState = 0;
    public long totalBytesReceived = 0;
}
