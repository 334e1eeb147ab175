/*
 * Presents one spread to the view layer and owns the page view models of its pages. A regular
 * spread wraps an existing Spread and creates a PageViewModel for each of its pages. A slot ad
 * spread builds a new Spread holding one ad page on the left, with forced orientation INVALID.
 * Page accessors map the Spread's Page objects back to these view models by identity. The index
 * counter is kept apart from the wrapped Spread so IssueViewModel can shift it.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    /**
     * These are the same objects that IssueViewModel collects into its page list.
     */
    private final List<PageViewModel> mPageViewModels;
    private final Spread mSpread;
    private final SlotAdInfo mSlotAdInfo;
    /**
     * Changed by incrementIndexInIssue; the wrapped Spread's index is not updated.
     */
    private int mIndexInIssue;

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<PageViewModel>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }
        return pageViewModels;
    }

    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);

        mSlotAdInfo = null;

        mIndexInIssue = spread.getIndexInIssue();
    }

    public SpreadViewModel(SlotAdInfo slotAdInfo, int insertAt, int pageIndex, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<PageViewModel>();
        // The page view model is made before the Spread so its Page can be set as the left page.
        // insertAt is the spread position and pageIndex the page position.
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, pageIndex, this, issueViewModel);
        mPageViewModels.add(pageViewModel);

        mSpread = new Spread();
        mSpread.setIndexInIssue(insertAt);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;

        mIndexInIssue = insertAt;
    }

    public Rect frameForPage(PageViewModel pageViewModel, Size spreadSize, Orientation spreadOrientation, boolean centerSpreadMidPoint, boolean forceOnePageLayout, boolean canUpscale, boolean canSwitchToAdPageLandscapeThumbnail) {
        // The Spread computes the layout on the underlying Page; this method only unwraps the view
        // model.
        return mSpread.frameForPage(pageViewModel.getPage(), spreadSize, spreadOrientation, centerSpreadMidPoint, forceOnePageLayout, canUpscale, canSwitchToAdPageLandscapeThumbnail);
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    public PageViewModel getPageViewModelForPage(Page page) {
        // Uses reference equality, so a Page not owned by this spread gives null even if it has
        // the same GUID.
        if (page == null) {
            return null;
        }

        for (PageViewModel pageViewModel : mPageViewModels) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }

        return null;
    }

    public List<PageViewModel> getPages() {
        // Returns the live internal list, not a copy.
        return mPageViewModels;
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public void incrementIndexInIssue() {
        ++mIndexInIssue;
    }

    public void invalidateSlotAdFlight() {
        // Regular spreads have no flight, so nothing happens; a failed reflective call is only
        // logged.
        if (mSlotAdInfo == null) {
            return;
        }

        AdsPrivateApi.invalidateSlotAdFlight(mSlotAdInfo.getSlotAdFlight());
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    public boolean noAdsAfter() {
        // Decided by the last page's flag alone.
        return getLastPage().getPage().isNoAdsAfter();
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
