package fi.selbenix.richiefetch.download;

/**
 * One file download; reports to the listener given to start.
 */
public interface IFileDownload
{
    void start(FileDownloadListener listener);

    void cancel();
}
