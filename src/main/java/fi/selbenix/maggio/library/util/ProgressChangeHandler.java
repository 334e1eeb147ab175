/*
 * Forwards download progress broadcasts to the cell of the matching issue while that cell is on
 * screen. A caller registers it with the filter from getProgressFilter. Each received intent
 * becomes a UUID lookup on the IssueViewHolderProvider, and the percentage goes to the holder that
 * comes back.
 */
package fi.selbenix.maggio.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.util.UUID;

import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;

/**
 * Shows issue download progress (a local broadcast with the issue id and percent) in the issue's
 * visible cell.
 */
public class ProgressChangeHandler extends BroadcastReceiver {
    /**
     * The action and extra names are the downloader's own, so the sender and this receiver use the
     * same keys.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = IssueDownloader.ACTION_DOWNLOAD_PROGRESS;
    public static final String EXTRA_ISSUE_ID = IssueDownloader.EXTRA_ISSUE_ID;
    public static final String EXTRA_PROGRESS = IssueDownloader.EXTRA_PROGRESS;

    private final IssueViewHolderProvider mProvider;

    public ProgressChangeHandler(@NonNull IssueViewHolderProvider provider) {
        mProvider = provider;
    }

    public static IntentFilter getProgressFilter() {
        return new IntentFilter(ACTION_DOWNLOAD_PROGRESS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String issueId = intent.getStringExtra(EXTRA_ISSUE_ID);
        // Intents without an issue id are dropped.
        if (issueId == null) {
            return;
        }
        final IssueViewHolder holder = mProvider.getIssueViewHolder(UUID.fromString(issueId));
        // No holder means the issue's cell is not bound right now, so the update is skipped. A
        // missing progress extra reads as 0.
        if (holder != null) {
            holder.setProgress(intent.getIntExtra(EXTRA_PROGRESS, 0));
        }
    }
}
