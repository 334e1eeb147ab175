package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import fi.kymensanomat.android.R;

/**
 * One issue cell of a grid (layout m_issue_cell): cover, name, download progress and a selection
 * mark for delete mode.
 */
public class IssueViewHolder extends RecyclerView.ViewHolder {
    public final ImageView coverView;
    public final TextView nameView;
    public final ProgressBar progressBar;
    public final View selectionMark;
    @Nullable
    private UUID mIssueId;

    public IssueViewHolder(@NonNull View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.m_issue_cover);
        nameView = itemView.findViewById(R.id.m_issue_name);
        progressBar = itemView.findViewById(R.id.m_issue_progress);
        selectionMark = itemView.findViewById(R.id.m_issue_selection_mark);
    }

    @Nullable
    public UUID getIssueId() {
        return mIssueId;
    }

    public void setIssueId(@Nullable UUID issueId) {
        mIssueId = issueId;
    }

    /**
     * Shows download progress in percent; a value outside 0..99 hides the bar (not downloading or
     * done).
     */
    public void setProgress(int percent) {
        if (percent >= 0 && percent < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(percent);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
