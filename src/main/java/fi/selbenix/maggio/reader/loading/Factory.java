/*
 * Holds the services shared by all issue loads (rule engine, ad manager, URL download queue and
 * file-system executor) and passes them to each new IssueLoadContext with that issue's archive and
 * metadata URLs, sizes, versions, processing flags and file locations.
 */
package fi.selbenix.maggio.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class Factory {
    private RuleEngine mRuleEngine;
    private AdManager mAdManager;
    private IUrlDownloadQueue mDownloadQueue;
    private Executor mFileSystemExecutor;

    public Factory (
        RuleEngine ruleEngine,
        AdManager adManager,
        IUrlDownloadQueue downloadQueue,
        Executor fileSystemExecutor) {

        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    public IssueLoadContext createIssueLoadContext(
        String issueID,
        URL archiveURL,
        long archiveDownloadSize,
        int archiveVersion,
        boolean archiveDataNeedsProcessing,
        URL metadataURL,
        long metadataDownloadSize,
        int metadataVersion,
        boolean metadataNeedsProcessing,
        File metadataXMLPath,
        File partialIssueJSONPath,
        File downloadDestinationDirectory,
        File extractionDirectory,
        File adsContainerDir,
        CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener)  {

        // If the IssueLoadContext constructor throws, the error is logged and null is returned, so
        // callers must check for null instead of catching an exception.
        try {
            IssueLoadContext context = new IssueLoadContext(
                mRuleEngine, mAdManager,
                issueID,
                archiveURL,
                archiveDownloadSize,
                archiveVersion,
                archiveDataNeedsProcessing,
                metadataURL, metadataDownloadSize, metadataVersion, metadataNeedsProcessing,
                metadataXMLPath,
                partialIssueJSONPath,
                downloadDestinationDirectory,
                extractionDirectory,
                adsContainerDir,
                mDownloadQueue, mFileSystemExecutor,
                commonBitmapManagerInfoLoadListener);

            return context;
        }
        catch (Exception e) {
            Log.error(e);
            return null;
        }
    }
}
