/*
 * Builds the list of fully downloaded issues on the file-system executor and delivers it on the
 * main thread. resume() marks the loader active and subscribes to issue deletions, which call
 * refresh(); pause() undoes both. A result that arrives while paused or without a listener is
 * dropped.
 */
package fi.selbenix.maggio.library.loader;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.service.IssueDownloader;

/**
 * Loads the issues whose download completed, newest download first. Results reach the listener only while
 * the loader is resumed.
 */
public class DownloadedIssuesLoader implements IssueLoader {
    /**
     * Results are posted here, so mResumed and mListener are checked on the main looper when
     * delivering.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private IssueLoaderListener mListener;
    private boolean mResumed;
    /** Deleting issues changes what is on disk, so the list is loaded again. */
    private final Runnable mRefreshAfterDeletion = this::refresh;

    public void setListener(@Nullable IssueLoaderListener listener) {
        mListener = listener;
    }

    /**
     * Does not load by itself; refresh() must be called for the first list.
     */
    public void resume() {
        mResumed = true;
        IssueDownloader.INSTANCE.addDeletionListener(mRefreshAfterDeletion);
    }

    public void pause() {
        mResumed = false;
        IssueDownloader.INSTANCE.removeDeletionListener(mRefreshAfterDeletion);
    }

    public void refresh() {
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            final List<CatalogEntry> issues = downloadedIssues();
            mMainHandler.post(() -> {
                // A list computed before pause() is dropped here instead of being delivered.
                if (mResumed && mListener != null) {
                    mListener.onIssuesLoaded(this, issues);
                }
            });
        });
    }

    private static List<CatalogEntry> downloadedIssues() {
        final List<CatalogEntry> downloaded = new ArrayList<>();
        final IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        // With no catalog yet the empty list still goes to the listener.
        if (catalog == null) {
            return downloaded;
        }
        final List<MaggioIssue> onDisk = new ArrayList<>();
        for (MaggioIssue issue : catalog.getIssues()) {
            // A cancelled or failed download leaves its partial files (to resume), not the ready marker.
            if (issue.isReadyToBePreparedForPresentation()) {
                onDisk.add(issue);
            }
        }
        // Newest download first; issues without a download date go last, in any order among
        // themselves. E.g. day 1, null, day 5 sorts to day 5, day 1, null.
        Collections.sort(onDisk, (a, b) -> {
            if (a.getDownloadDate() == null || b.getDownloadDate() == null) {
                return a.getDownloadDate() == null ? (b.getDownloadDate() == null ? 0 : 1) : -1;
            }
            return b.getDownloadDate().compareTo(a.getDownloadDate());
        });
        downloaded.addAll(onDisk);
        return downloaded;
    }
}
