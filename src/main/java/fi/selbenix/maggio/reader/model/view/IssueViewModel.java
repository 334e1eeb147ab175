/*
 * Wraps an Issue for display, building one SpreadViewModel per spread. The flat page list reuses
 * the page view models those spreads created, so both lists share the same objects. Slot ads can
 * later be spliced in as extra one-page spreads. After each insert, the index counters of every
 * later spread and page view model are raised to match their new positions. Most other methods
 * delegate to the Issue.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    /**
     * Ordered by position, and addSlotInfos inserts into it, so list position and each view
     * model's index in issue stay in step.
     */
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    /**
     * Matches each page against the spreads' page view models by identity, so mSpreads must
     * already be built. A page found in no spread throws IllegalStateException.
     */
    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<PageViewModel>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }

            pageViewModels.add(pageViewModel);
        }
        return pageViewModels;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<SpreadViewModel>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // Passing this here hands each spread an object still under construction; the spreads and
        // their pages only store it.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    /**
     * Add SlotAdInfos to this IssueViewModel, inserting one spread and page per slot ad.
     */
    public void addSlotInfos(List<SlotAdInfo> slotAdInfos) {
        int spreadInserted = 0;
        for (SlotAdInfo slotAdInfo : slotAdInfos) {
            // Spread indexes refer to positions before any insertion, so the count of earlier
            // inserts is added. For example, indexes 2 and 5 land at 2 and then 6. An index equal
            // to the spread count fails in get below.
            int spreadInsertAt = spreadInserted + slotAdInfo.getSpreadIndex();
            // insertAt should always be an actual spread inside this.spreads
            int pageIndex = mSpreads.get(spreadInsertAt).getFirstPage().getIndexInIssue();
            // The ad page takes the index of that spread's first page, so it sits right before it.
            // Example: with spreads of pages [0], [1,2] and [3,4], an ad at spread 1 becomes page
            // 1 and spread 1.
            SpreadViewModel slotAdSpread = new SpreadViewModel(slotAdInfo, spreadInsertAt, pageIndex, this);

            mPages.add(pageIndex, slotAdSpread.getLeftPage());
            mSpreads.add(spreadInsertAt, slotAdSpread);

            /**
             * We inserted new Spreads and Pages, so we need to update all of the
             * indexes which come after the ad.
             */
            for (int i = spreadInsertAt + 1; i < mSpreads.size(); ++i) {
                // Continuing the example, former spreads 1 and 2 become 2 and 3, and their pages 1
                // to 4 become 2 to 5. Only the view model counters change, not the wrapped Spread
                // or Page.
                SpreadViewModel spreadAfter = mSpreads.get(i);
                spreadAfter.incrementIndexInIssue();
                for (PageViewModel pageVM : spreadAfter.getPages()) {
                    pageVM.incrementIndexInIssue();
                }
            }

            ++spreadInserted;
        }
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public List<Article> getArticlesForToc() {
        List<Article> result = mIssue.getArticlesForToc();
        // A null list from the Issue becomes a new empty list.
        if (result == null) {
            return new java.util.ArrayList<Article>();
        } else {
            return result;
        }
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public String getID() {
        return mIssue.getID();
    }

    public Issue getIssue() {
        return mIssue;
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public PageViewModel getPage(int index) {
        return mPages.get(index);
    }

    public PageViewModel getPage(Page page) {
        // Matches on GUID rather than identity, in page order. The first match wins, and null
        // means no match.
        for (PageViewModel pageViewModel : mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }
        return null;
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public SpreadViewModel getSpread(int index) {
        return mSpreads.get(index);
    }

    public SpreadViewModel[] getSpreads() {
        // Returns a new array, so callers cannot reorder the internal list.
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public void invalidateSlotAdFlights() {
        // Only slot ad spreads act; see SpreadViewModel.invalidateSlotAdFlight.
        for (SpreadViewModel spreadViewModel : mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    public int pageCount() {
        return mPages.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }
}
