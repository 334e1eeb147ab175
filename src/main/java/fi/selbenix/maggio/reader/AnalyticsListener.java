/*
 * Callbacks the reader raises as the user moves through an issue: page and thumbnail navigation,
 * link clicks, the table of contents, crossword start, rotation and teardown of the reading
 * activity.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

public interface AnalyticsListener {
    
    /**
     * Describes the issue being read; only the issue ID is declared non-null, and every other
     * field may be absent.
     */
    interface AnalyticsInfo {
        @Nullable
        String getProductName();
        
        @Nullable
        String getProductTag();
        
        @NonNull
        String getIssueID();
        
        @Nullable
        String getIssueTitle();
        
        @Nullable
        Date getPublishDate();
    }
    
    /**
     * AdInventoryEventLogger resolves pageNumberInIssue through IssueViewModel.getPage and matches
     * gestureName against the exact strings leftswipe and rightswipe, so callers must pass values
     * in those forms for ad events to be logged.
     */
    void onNavigatedToPage(
        @NonNull Activity activity,
        @NonNull AnalyticsInfo info,
        int pageNumberInIssue,
        int issuePageCount,
        @Nullable String pageGuid,
        @Nullable String pageTitle,
        @Nullable String pageCategory,
        @Nullable String pageAnalyticsID,
        @NonNull String gestureName,
        @NonNull String interfaceOrientation
    );
    
    void onNavigatedToThumbnailGrid(
        @NonNull AnalyticsInfo info,
        @NonNull String gestureName,
        @NonNull String interfaceOrientation
    );
    
    void onLinkClicked(
        @NonNull AnalyticsInfo info, @NonNull String sourcePageGuid, @Nullable String url
    );
    
    void onOpenedTOC(@NonNull AnalyticsInfo info, @NonNull String interfaceOrientation);
    
    void onClosedTOC(@NonNull AnalyticsInfo info, @NonNull String interfaceOrientation);
    
    void onDidStartFillingCrossword(
        @NonNull AnalyticsInfo info,
        int pageNumberInIssue,
        @Nullable String pageTitle,
        @Nullable String pageCategory,
        @Nullable String pageAnalyticsID,
        @NonNull String interfaceOrientation
    );
    
    void onRotated(@NonNull AnalyticsInfo info, @NonNull String interfaceOrientation);
    
    void onIssueReadingActivityDestroy(@NonNull AnalyticsInfo info);
}
