package fi.selbenix.maggio.library.ui;

import androidx.annotation.Nullable;

public interface IssueSync {
    /**
     * Implementations sync issues; reason may be null.
     */
    void syncIssues(final @Nullable String reason);
}
