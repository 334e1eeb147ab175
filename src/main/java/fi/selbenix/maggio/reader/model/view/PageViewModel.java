/*
 * Presents one page to the view layer, either wrapping an existing Page or, for a slot ad,
 * creating a new Page flagged as a slot ad page with 1 by 1 sizes in both orientations. The view
 * model keeps its own index counter, started from the page's index or the insert position.
 * IssueViewModel raises that counter as ads are inserted before the page, while the Page's own
 * index stays unchanged. Article-based getters return null when the page has no article, and most
 * other getters delegate to the Page.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.util.ArrayList;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    /**
     * Read by getIndexInIssue; getIndexForExternalUse uses the Page's own index instead.
     */
    private int mIndexInIssue;
    /**
     * Null for regular pages; a non-null value marks a slot ad page for isAdPage and
     * getSlotAdFlight.
     */
    private final SlotAdInfo mSlotAdInfo;

    public PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = page.getIndexInIssue();

        mSlotAdInfo = null;
    }

    public PageViewModel(SlotAdInfo slotAdInfo, int insertAt, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        // mPage is set first because createSlotAdPageOrientations writes into it.
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(insertAt);

        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;

        createSlotAdPageOrientations(mPage);

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = insertAt;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    /**
     * Each slot ad orientation gets a 1 by 1 page size and one 1 by 1 thumbnail.
     */
    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));

        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));
        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
        thumbnails.add(thumbnail);

        pageOrientation.setThumbnails(thumbnails);
        return pageOrientation;
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * Returns a 1-based position that counts only non-ad pages of the Issue, matched on the
     * wrapped Page's own index. E.g. pages 0, 1 (ad) and 2: index 2 gives 2. With no match it
     * returns the count of non-ad pages.
     */
    public int getIndexForExternalUse() {
        int count = 0;
        for (Page page : mPage.getIssue().getPages()) {
            // Compares against the Page's own index, which incrementIndexInIssue leaves unchanged.
            // The match is counted before any ad check, so a matching ad page still gets a number.
            if (page.getIndexInIssue() == mPage.getIndexInIssue()) {
                return ++count;
            }

            // Ad pages before the match add nothing. For example, with pages 0, 1 (ad), 2 and 3,
            // index 3 gives 3.
            if (!page.isAdPage()) {
                ++count;
            }
        }

        return count;
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        } else {
            return article.getKicker();
        }
    }

    public Page getPage() {
        return mPage;
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    public SlotAdFlight getSlotAdFlight() {
        // Regular pages have no flight and get null.
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        } else {
            return article.getTitle();
        }
    }

    public void incrementIndexInIssue() {
        // Called by IssueViewModel.addSlotInfos once per slot ad placed before this page's spread.
        ++mIndexInIssue;
    }

    public boolean isAdPage() {
        // True for pages the Page marks as ads and for pages built with a non-null SlotAdInfo.
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
