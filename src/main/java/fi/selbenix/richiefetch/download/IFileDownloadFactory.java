/*
 * Creates a file download for a URL, destination path and priority.
 */
package fi.selbenix.richiefetch.download;

public interface IFileDownloadFactory
{
    public IFileDownload getFileDownload(final String url, final String destinationPath, boolean prioritized);
}
