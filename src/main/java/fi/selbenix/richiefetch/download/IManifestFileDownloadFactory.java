package fi.selbenix.richiefetch.download;

/**
 * Creates a download for one manifest file, identified by its hash id and size.
 */
public interface IManifestFileDownloadFactory
{
    IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean prioritized);
}
