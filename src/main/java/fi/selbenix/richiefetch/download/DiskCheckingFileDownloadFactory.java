/*
 * Wraps another factory so that each download first looks for a copy of the file already present
 * on disk. For a hash id it gathers candidate paths from the path provider and creates the network
 * download from the wrapped factory up front without starting it. Both go to a
 * DiskCheckingManifestDownload, which tries the candidates before falling back.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.HashIdPathProvider;

import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory
{
    private final IManifestFileDownloadFactory mFileDownloadFactory;
    private final HashIdPathProvider mPathProvider;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory fileDownloadFactory,
                                           HashIdPathProvider pathProvider,
                                           Executor fileSystemExecutor,
                                           RunnableQueue callbackQueue)
    {
        super();
        mFileDownloadFactory = fileDownloadFactory;
        mPathProvider = pathProvider;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }


    // IManifestFileDownloadFactory Impl

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long fileSize, String destination, boolean prioritized)
    {
        List<String> paths = mPathProvider.potentialPathsForHashId(hashId);

        // Created eagerly even when a local copy later makes it unnecessary; it is started only on
        // the fallback path.
        IFileDownload fallbackDownload = mFileDownloadFactory.getFileDownload(url, hashId, fileSize, destination, prioritized);

        return new DiskCheckingManifestDownload(paths, destination, fallbackDownload, mFileSystemExecutor, mCallbackQueue);
    }
}
