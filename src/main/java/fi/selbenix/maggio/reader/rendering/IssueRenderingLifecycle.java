package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;

import java.io.File;

/**
 * Per-issue state of the native MDF renderer: the issue's common bitmap store, which is only in
 * use while the issue is in the rule engine's rendering context. Without the native library
 * there is nothing to manage, and create() returns null.
 */
public class IssueRenderingLifecycle implements IssueRenderingLifecycleListener, CommonBitmapManagerInfoLoadListener {
    private static Boolean sNativeLibrariesLoaded;

    private final String mIssueID;
    private File mCommonBitmapStore;
    private boolean mInRenderingContext;

    private IssueRenderingLifecycle(String issueID) {
        mIssueID = issueID;
    }

    /**
     * Loads maggio_native once; later calls return the first result.
     */
    public static synchronized boolean loadNativeLibraries() {
        if (sNativeLibrariesLoaded == null) {
            try {
                System.loadLibrary("maggio_native");
                sNativeLibrariesLoaded = true;
            } catch (Throwable t) {
                Log.info("Native renderer not available: " + t);
                sNativeLibrariesLoaded = false;
            }
        }
        return sNativeLibrariesLoaded;
    }

    public static IssueRenderingLifecycle create(String issueID) {
        return loadNativeLibraries() ? new IssueRenderingLifecycle(issueID) : null;
    }

    public File getCommonBitmapStore() {
        return mCommonBitmapStore;
    }

    public boolean isInRenderingContext() {
        return mInRenderingContext;
    }

    @Override
    public void onCommonBitmapManagerInfoLoaded(String issueID, File commonBitmapStore) {
        if (mIssueID.equals(issueID)) {
            mCommonBitmapStore = commonBitmapStore;
        }
    }

    @Override
    public void issueRenderingContextDidBeginForIssue(String issueID) {
        if (mIssueID.equals(issueID)) {
            mInRenderingContext = true;
        }
    }

    @Override
    public void issueRenderingContextDidEndForIssue(String issueID) {
        if (mIssueID.equals(issueID)) {
            mInRenderingContext = false;
        }
    }
}
