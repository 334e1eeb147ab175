/*
 * Keeps an older issue API working on top of LibraryIssue. The constructor supplies a rendering
 * lifecycle built from the issue ID and two false flags. The IssueMeta-typed delegate and listener
 * are each wrapped in a private adapter before being handed to the superclass. Each adapter
 * callback casts the LibraryIssue it receives back to IssueMeta and forwards every other argument
 * unchanged to the matching old method. Superclass events therefore reach old-style callers as if
 * IssueMeta raised them.
 */
package fi.selbenix.maggio.reader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;

import java.io.File;
import java.util.concurrent.Executor;

@Deprecated
public class IssueMeta extends LibraryIssue {
    
    public IssueMeta(
        @NonNull String issueID,
        @NonNull File basePath,
        @Nullable AdManager adManager,
        @NonNull Factory factory,
        @NonNull Executor fileSystemExecutor
    ) {
        // The rendering lifecycle comes from IssueRenderingLifecycle.create with the issue ID; the
        // two trailing flags are fixed to false and cannot be set through this constructor.
        super(
            issueID,
            basePath,
            adManager,
            factory,
            fileSystemExecutor,
            IssueRenderingLifecycle.create(issueID),
            false,
            false
        );
    }
    
    public void setLoadDelegate(@Nullable LoadDelegate loadDelegate) {
        // A null delegate returns without calling super, so whatever delegate the superclass
        // already holds stays in place; passing null does not clear it.
        if (loadDelegate == null) {
            return;
        }
        
        // Each call builds a fresh adapter around the given delegate, holding nothing but that
        // reference.
        super.setLoadDelegate(new LoadDelegate_Adapter(loadDelegate));
    }
    
    public void startPreparingForPresentation(@NonNull PreparationListener listener) {
        // Unlike setLoadDelegate there is no null check; the listener is wrapped as given and
        // called when preparation succeeds or fails.
        super.startPreparingForPresentation(new PreparationListener_Adapter(listener));
    }
    
    /**
     * Mirrors LibraryIssue.LoadDelegate method for method, with IssueMeta in place of LibraryIssue
     * and issueMeta in place of libraryIssue in the names; issueFinishedProcessing is the one name
     * that breaks the pattern.
     */
    public interface LoadDelegate {
        /**
         * isCatalog comes straight from the superclass request, and the returned processor must
         * not be null.
         */
        @NonNull
        DataProcessor dataProcessorForIssueMeta(@NonNull IssueMeta issueMeta, boolean isCatalog);
        
        void issueMetaReadyForPresentationPreparation(@NonNull IssueMeta issueMeta);
        
        void issueMetaLoadSucceeded(@NonNull IssueMeta issueMeta);
        
        void issueMetaLoadCancelled(@NonNull IssueMeta issueMeta);
        
        void issueMetaLoadFailed(@NonNull IssueMeta issueMeta, @NonNull Exception exception);
        
        void issueMetaStartedDownload(@NonNull IssueMeta issueMeta);
        
        void issueMetaResumedDownload(@NonNull IssueMeta issueMeta);
        
        void issueMetaReceivedResponse(
            @NonNull IssueMeta issueMeta,
            boolean resumed,
            long currentLength
        );
        
        void issueMetaReceivedRequiredArchiveDownloadSize(
            @NonNull IssueMeta issueMeta, long requiredArchiveDownloadSize
        );
        
        /**
         * Like the other download callbacks, both sizes arrive exactly as LibraryIssue reported
         * them; nothing here interprets them.
         */
        void issueMetaDownloadProgressed(
            @NonNull IssueMeta issueMeta, long downloadedArchiveSize, long requiredArchiveDownloadSize
        );
        
        void issueMetaDownloadCompleted(@NonNull IssueMeta issueMeta);
        
        void issueFinishedProcessing(@NonNull IssueMeta issueMeta);
    }
    
    /**
     * Old-style counterpart of LibraryIssue.PreparationListener, reached through
     * PreparationListener_Adapter.
     */
    public interface PreparationListener {
        void onIssueMetaPrepared(@NonNull IssueMeta issueMeta);
        
        void onIssueMetaPreparationFailed(@NonNull IssueMeta issueMeta, @NonNull Exception error);
    }
    
    /**
     * Created only by setLoadDelegate, and only for a non-null delegate.
     */
    private static class LoadDelegate_Adapter implements LibraryIssue.LoadDelegate {
        private final IssueMeta.LoadDelegate mLoadDelegate;
        
        private LoadDelegate_Adapter(@NonNull IssueMeta.LoadDelegate issueDelegate) {
            mLoadDelegate = issueDelegate;
        }
        
        @NonNull
        @Override
        public DataProcessor dataProcessorForLibraryIssue(
            @NonNull LibraryIssue libraryIssue, boolean isCatalog
        ) {
            // The cast relies on the superclass passing back an IssueMeta, such as the issue the
            // delegate was set on; any other LibraryIssue throws ClassCastException here and in
            // every method below.
            return mLoadDelegate.dataProcessorForIssueMeta((IssueMeta) libraryIssue, isCatalog);
        }
        
        @Override
        public void libraryIssueReadyForPresentationPreparation(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueMetaReadyForPresentationPreparation((IssueMeta) libraryIssue);
        }
        
        @Override
        public void libraryIssueLoadSucceeded(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueMetaLoadSucceeded((IssueMeta) libraryIssue);
        }
        
        @Override
        public void libraryIssueLoadCancelled(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueMetaLoadCancelled((IssueMeta) libraryIssue);
        }
        
        @Override
        public void libraryIssueLoadFailed(
            @NonNull LibraryIssue libraryIssue, @NonNull Exception exception
        ) {
            mLoadDelegate.issueMetaLoadFailed((IssueMeta) libraryIssue, exception);
        }
        
        @Override
        public void libraryIssueStartedDownload(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueMetaStartedDownload((IssueMeta) libraryIssue);
        }
        
        @Override
        public void libraryIssueResumedDownload(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueMetaResumedDownload((IssueMeta) libraryIssue);
        }
        
        @Override
        public void libraryIssueReceivedResponse(
            @NonNull LibraryIssue libraryIssue, boolean resumed, long currentLength
        ) {
            mLoadDelegate.issueMetaReceivedResponse((IssueMeta) libraryIssue, resumed, currentLength);
        }
        
        @Override
        public void libraryIssueReceivedRequiredArchiveDownloadSize(
            @NonNull LibraryIssue libraryIssue, long requiredArchiveDownloadSize
        ) {
            mLoadDelegate.issueMetaReceivedRequiredArchiveDownloadSize(
                (IssueMeta) libraryIssue, requiredArchiveDownloadSize
            );
        }
        
        @Override
        public void libraryIssueDownloadProgressed(
            @NonNull LibraryIssue libraryIssue, long downloadedArchiveSize, long requiredArchiveDownloadSize
        ) {
            mLoadDelegate.issueMetaDownloadProgressed(
                (IssueMeta) libraryIssue, downloadedArchiveSize, requiredArchiveDownloadSize
            );
        }
        
        @Override
        public void libraryIssueDownloadCompleted(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueMetaDownloadCompleted((IssueMeta) libraryIssue);
        }
        
        @Override
        public void libraryIssueFinishedProcessing(@NonNull LibraryIssue libraryIssue) {
            mLoadDelegate.issueFinishedProcessing((IssueMeta) libraryIssue);
        }
    }
    
    /**
     * Same casting bridge as the load adapter, for the success and failure callbacks of
     * startPreparingForPresentation.
     */
    private static class PreparationListener_Adapter implements LibraryIssue.PreparationListener {
        private final IssueMeta.PreparationListener mPreparationListener;
        
        private PreparationListener_Adapter(@NonNull IssueMeta.PreparationListener preparationListener) {
            mPreparationListener = preparationListener;
        }
        
        @Override
        public void onLibraryIssuePrepared(@NonNull LibraryIssue libraryIssue) {
            mPreparationListener.onIssueMetaPrepared((IssueMeta) libraryIssue);
        }
        
        @Override
        public void onLibraryIssuePreparationFailed(
            @NonNull LibraryIssue libraryIssue, @NonNull Exception error
        ) {
            // The error object is forwarded as-is, not wrapped.
            mPreparationListener.onIssueMetaPreparationFailed((IssueMeta) libraryIssue, error);
        }
    }
}
