/*
 * Turns page navigation in an issue that has an ad slot into ad display opportunity events sent to
 * the AdManager. Of the AnalyticsListener callbacks only onNavigatedToPage does any work. It maps
 * the page to its spread and keeps the last spread index in mCurrentSpreadIndex. It then logs one
 * event when a left or right swipe moves into a different spread and the gap between the two
 * spreads allows ads. The other callbacks are left empty.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;

public class AdInventoryEventLogger implements AnalyticsListener {
    
    private final IssueViewModel mIssue;
    private final AdManager mAdManager;
    
    /**
     * Index of the spread last seen, -1 until the first navigation; the range check below then
     * treats that case as having no previous spread to test.
     */
    private int mCurrentSpreadIndex = -1;
    
    public AdInventoryEventLogger(
        @NonNull IssueViewModel issue,
        @NonNull AdManager adManager
    ) {
        mIssue = issue;
        mAdManager = adManager;
    }
    
    @Override
    public void onDidStartFillingCrossword(
        @NonNull AnalyticsInfo info,
        int pageNumberInIssue,
        @Nullable String pageTitle,
        @Nullable String pageCategory,
        @Nullable String pageAnalyticsID,
        @NonNull String interfaceOrientation
    ) {
    }
    
    @Override
    public void onOpenedTOC(@NonNull AnalyticsInfo info, @NonNull String interfaceOrientation) {
    }
    
    @Override
    public void onClosedTOC(@NonNull AnalyticsInfo info, @NonNull String interfaceOrientation) {
    }
    
    @Override
    public void onNavigatedToPage(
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
    ) {
        // Returns before the index is stored, so for an issue without an ad slot
        // mCurrentSpreadIndex is never updated.
        if (mIssue.getAdSlotName() == null) {
            return; // non-ad issue
        }
        
        // Pages of the same spread share one index, so moving between them is not a spread change.
        SpreadViewModel spread = mIssue.getPage(pageNumberInIssue).getSpread();
        
        int previousSpreadIndex = mCurrentSpreadIndex;
        // Stored before the gesture test, so a non-swipe jump still moves the baseline and the
        // next swipe is compared with the spread it landed on.
        mCurrentSpreadIndex = spread.getIndexInIssue();
        
        boolean spreadChanged = (previousSpreadIndex != mCurrentSpreadIndex);
        if (!spreadChanged) {
            return; // not navigation
        }
        
        boolean navigatedByScrolling = ("leftswipe".equals(gestureName)) || ("rightswipe".equals(gestureName));
        if (!navigatedByScrolling) {
            return; // only swipes count as ad display opportunities
        }
        
        if ((previousSpreadIndex >= 0) && (previousSpreadIndex < mIssue.spreadCount())) {
            SpreadViewModel previousSpread = mIssue.getSpread(previousSpreadIndex);
            // The gap tested is always the one after the lower-indexed spread: going from 3 to 4
            // tests spread 3, the one left, and going from 4 to 3 tests spread 3, the one reached.
            if (mCurrentSpreadIndex > previousSpreadIndex) {
                if (previousSpread.noAdsAfter()) {
                    return; // no ads allowed between these spreads
                }
            } else if (mCurrentSpreadIndex < previousSpreadIndex) {
                if (spread.noAdsAfter()) {
                    return; // no ads allowed between these spreads
                }
            }
        }
        
        mAdManager.logAdDisplayOpportunityEvent(mIssue.getAdSlotName());
    }
    
    @Override
    public void onNavigatedToThumbnailGrid(
        @NonNull AnalyticsInfo info,
        @NonNull String gestureName,
        @NonNull String interfaceOrientation
    ) {
    }
    
    @Override
    public void onLinkClicked(
        @NonNull AnalyticsInfo info,
        @NonNull String sourcePageGuid,
        @Nullable String url
    ) {
    }
    
    @Override
    public void onRotated(@NonNull AnalyticsInfo info, @NonNull String interfaceOrientation) {
    }
    
    @Override
    public void onIssueReadingActivityDestroy(@NonNull AnalyticsInfo info) {
    }
}
