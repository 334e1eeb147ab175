package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;

public interface IssueSync {
    /**
     * Implementations sync issues; reason must not be null.
     */
    void syncIssues(final @NonNull String reason);
}
