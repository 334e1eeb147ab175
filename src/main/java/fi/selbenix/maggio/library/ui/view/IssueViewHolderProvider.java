package fi.selbenix.maggio.library.ui.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

/**
 * A grid of issue cells that download progress can be shown in.
 */
public interface IssueViewHolderProvider {
    /**
     * The visible cell of the issue, or null when it is not on screen.
     */
    @Nullable
    IssueViewHolder getIssueViewHolder(@NonNull UUID issueId);
}
