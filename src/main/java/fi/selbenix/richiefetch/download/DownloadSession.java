/*
 * Creates a started FilesDownload for a manifest. It gives the FilesDownload a per-file factory
 * that maps each file to destinationDir plus its relative path and obtains the download from the
 * wrapped manifest file download factory, using the session's priority. A relative path with a
 * '..' segment makes the per-file factory return null, which FilesDownload treats as a failure of
 * the whole set.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.io.File;

public class DownloadSession implements IFilesDownloadFactory
{
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDestinationDir;
    private final Boolean mPrioritized;

    public DownloadSession(IManifestFileDownloadFactory manifestFileDownloadFactory, final String destinationDir, boolean pPrioritized)
    {
        mManifestFileDownloadFactory = manifestFileDownloadFactory;
        mDestinationDir = destinationDir;
        mPrioritized = pPrioritized;
    }

    @Override
    public FilesDownload startedDownloadForManifest(final Manifest manifest, final FilesDownload.FilesDownloadListener listener)
    {
        FilesDownload.FileDownloadFactory factory = new FilesDownload.FileDownloadFactory() {
            public IFileDownload downloadForFile(ManifestFile file)
            {
                if (!isContainedRelativePath(file.getRelativePath()))
                {
                    return null;
                }
                File destination = new File(mDestinationDir, file.getRelativePath());
                // The absolute path is passed on, so later stages do not depend on the working
                // directory.
                String destinationPath = destination.getAbsolutePath();
                return mManifestFileDownloadFactory.getFileDownload(file.getRemoteUrl(), file.getHashId(), file.getSize(), destinationPath, mPrioritized);
            }
        };

        FilesDownload download = new FilesDownload(manifest.getFiles(), factory);
        download.start(listener);
        return download;
    }

    private static boolean isContainedRelativePath(String relativePath)
    {
        if (relativePath == null)
        {
            return true;
        }
        // Splits on '/' or '\' and rejects any part equal to '..'; a null path passes.
        for (String part : relativePath.split("[/\\\\]"))
        {
            if (part.equals(".."))
            {
                return false;
            }
        }
        return true;
    }
}
