/*
 * Creates a FilesDownload for a manifest, already started, reporting to the given listener.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

public interface IFilesDownloadFactory
{
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
