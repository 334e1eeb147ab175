/*
 * Hosts one reading session of an issue that was registered with Maggio before the activity
 * started. onCreate looks up the presentation info, applies the intent's options to the issue and
 * to the table of contents list, then attaches or reuses the PagesFragment. The activity listens
 * both to the fragment's grid button and to the TocViewManager. A grid tap opens the drawer at the
 * current page, and a drawer choice moves the pager. Analytics go through the presentation info's
 * listener, which is looked up afresh each time. The info is deleted only when the activity
 * finishes for good.
 */
package fi.selbenix.maggio.reader;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;

/**
 * The reader screen. Started with the identifier of a presentation registered with Maggio
 * (extra MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY); shows the issue's pages and a table
 * of contents drawer, which the grid button opens.
 */
public class IssueReadingActivity extends AppCompatActivity
        implements TocViewManager.Listener, PagesFragment.GridButtonListener {
    public static boolean DEBUG_COLOR_VIEWS = false;

    private static final String PAGES_FRAGMENT_TAG = "MaggioPagesFragment";

    private String mPresentationIdentifier;
    private IssueViewModel mIssue;
    private PagesFragment mPagesFragment;
    private TocViewManager mTocViewManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresentationIdentifier = getIntent().getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
        // The info is looked up only when the intent carries an identifier and Maggio is
        // configured. If either is missing, the activity finishes below.
        Maggio.IssuePresentationInfo info = (mPresentationIdentifier != null && Maggio.isInstanceConfigured())
                ? Maggio.getInstance().getPresentationInfo(mPresentationIdentifier) : null;
        if (info == null) {
            Log.error("No issue to present, finishing.");
            // Finishing here leaves mIssue null, and onDestroy checks that to skip its cleanup.
            finish();
            return;
        }
        mIssue = info.getIssue();
        // Without the extra, the factor passed is 0.
        mIssue.getIssue().setCustomMaximumZoomFactor(getIntent().getFloatExtra(Maggio.KEY_CUSTOM_MAXIMUM_ZOOM_FACTOR, 0f));
        // A product tag already on the info wins over the one in the intent.
        if (info.getProductTag() == null && getIntent().hasExtra(Maggio.ANALYTICS_PRODUCT_TAG)) {
            info.setProductTag(getIntent().getStringExtra(Maggio.ANALYTICS_PRODUCT_TAG));
        }

        setContentView(R.layout.maggio_issue_reading);
        ListView tocList = findViewById(R.id.maggioReaderTocList);
        if (getIntent().hasExtra(Maggio.KEY_SPREAD_SELECTION_COLOR)) {
            // The list's selector is replaced only when the intent carries a selection colour.
            tocList.setSelector(new ColorDrawable(getIntent().getIntExtra(Maggio.KEY_SPREAD_SELECTION_COLOR, 0)));
        }
        DrawerLayout drawerLayout = findViewById(R.id.maggioReaderDrawerLayout);
        mTocViewManager = new TocViewManager(tocList, drawerLayout, this);
        mTocViewManager.setTocList(mIssue.getArticlesForToc());

        // After recreation the fragment manager already holds the fragment under this tag, and
        // reusing it avoids adding a second one. commitNow adds a new fragment at once, before
        // onCreate returns.
        mPagesFragment = (PagesFragment) getSupportFragmentManager().findFragmentByTag(PAGES_FRAGMENT_TAG);
        if (mPagesFragment == null) {
            mPagesFragment = PagesFragment.newInstance(mPresentationIdentifier,
                    getIntent().getBooleanExtra(PagesFragment.ENABLE_CROSSWORDS, false));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.maggioReaderContent, mPagesFragment, PAGES_FRAGMENT_TAG)
                    .commitNow();
        }
        // The listener is set on both a new and a reused fragment, so it always points at this
        // activity instance.
        mPagesFragment.setGridButtonListener(this);
    }

    private String orientationName() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    private Maggio.IssuePresentationInfo presentationInfo() {
        // Looked up on every call rather than kept, because onDestroy deletes the info from
        // Maggio.
        return Maggio.getInstance().getPresentationInfo(mPresentationIdentifier);
    }

    @Override
    public void onShowGridToc(View view) {
        // Nothing happens before the drawer manager exists, or while it reports that the drawer
        // cannot open.
        if (mTocViewManager == null || !mTocViewManager.canDrawerOpen()) {
            return;
        }
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        // Without a current page, the drawer opens at page index 0.
        mTocViewManager.openDrawer(currentPage != null ? currentPage.getPage().getIndexInIssue() : 0);
        Maggio.IssuePresentationInfo info = presentationInfo();
        if (info != null) {
            info.getAnalyticsListener().onOpenedTOC(null, orientationName());
        }
    }

    @Override
    public void onTocItemClicked(Page clickedPage) {
        // The clicked Page is mapped to its view model. If the issue has none for it, the pager
        // stays put, but the closed-TOC event is still reported.
        PageViewModel page = mIssue.getPage(clickedPage);
        if (page != null) {
            // "toc" is reported to analytics as the navigation gesture.
            mPagesFragment.setCurrentPage(page, "toc");
        }
        Maggio.IssuePresentationInfo info = presentationInfo();
        if (info != null) {
            info.getAnalyticsListener().onClosedTOC(null, orientationName());
        }
    }

    public TocViewManager getTocViewManager() {
        return mTocViewManager;
    }

    public PagesFragment getPagesFragment() {
        return mPagesFragment;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only a further press leaves the screen.
        if (mTocViewManager != null && mTocViewManager.isDrawerOpen()) {
            mTocViewManager.closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mIssue is null when onCreate finished early, so there is nothing to report or clean up.
        if (mIssue == null) {
            return;
        }
        Maggio.IssuePresentationInfo info = presentationInfo();
        if (info != null) {
            info.getAnalyticsListener().onIssueReadingActivityDestroy(null);
        }
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation. The presentation info must then survive so that the new instance finds it
        // under the same identifier.
        if (isFinishing()) {
            mIssue.invalidateSlotAdFlights();
            Maggio.getInstance().deletePresentationInfo(mPresentationIdentifier);
        }
    }
}
