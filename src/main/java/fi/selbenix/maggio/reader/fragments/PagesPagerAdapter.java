/*
 * Adapts an IssueViewModel's spreads to the SpreadPager and listens to the pager's own page
 * changes. mOrientation is pushed into every fragment the adapter creates or reinstates, and
 * through onOrientationChange into every fragment still tracked in mFragments. Navigation state
 * lives in mCurrentPage and mPendingGesture. setCurrentPage fills them and moves the pager, and
 * onPageSelected consumes them, runs the onPageChanged callback and sends one analytics event per
 * selection. The host calls onAppear, onStop, viewRemovedFromWindow and onDestroy at the matching
 * points of its lifecycle.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.Display;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;

/**
 * One SpreadFragment per spread of the issue in the SpreadPager. It keeps the spreads in the
 * current orientation (one-page layout in portrait, spread layout in landscape), tells the rule
 * engine which issue is read, and reports page navigation to the presentation's analytics.
 */
public class PagesPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private final FragmentActivity mActivity;
    private final RuleEngine mRuleEngine;
    private final String mPresentationIdentifier;
    private final IssueViewModel mIssue;
    private final SpreadPager mSpreadPager;
    private final Runnable mOnPageChanged;
    private final boolean mEnableCrosswords;
    /**
     * Fragments currently instantiated, keyed by position. These are the ones onOrientationChange
     * updates.
     */
    private final SparseArray<SpreadFragment> mFragments = new SparseArray<>();
    /**
     * Starts as INVALID until the host reports an orientation through onOrientationChange.
     */
    private Orientation mOrientation = Orientation.INVALID;
    private PageViewModel mCurrentPage;
    /**
     * Gesture name that setCurrentPage leaves for the next onPageSelected. Null means the change
     * came from a swipe.
     */
    private String mPendingGesture;
    /**
     * Position of the last selected spread. It stays -1 until the first selection, which onAppear
     * relies on.
     */
    private int mLastPosition = -1;

    public PagesPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager, RuleEngine ruleEngine,
                             String presentationIdentifier, IssueViewModel issue, SpreadPager spreadPager,
                             Runnable onPageChanged, boolean enableCrosswords) {
        // Only the current spread's fragment is resumed. The others stay at most started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mActivity = activity;
        mRuleEngine = ruleEngine;
        mPresentationIdentifier = presentationIdentifier;
        mIssue = issue;
        mSpreadPager = spreadPager;
        mOnPageChanged = onPageChanged;
        mEnableCrosswords = enableCrosswords;
        // The adapter attaches itself, so constructing it both fills the pager and subscribes to
        // its page changes.
        mSpreadPager.setAdapter(this);
        mSpreadPager.addOnPageChangeListener(this);
    }

    /**
     * The device's orientation, or the other one when the issue has no pages for it.
     */
    public static Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        // For example, a device in landscape showing an issue that does not support landscape gets
        // PORTRAIT.
        Orientation orientation = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        boolean supported = (orientation == Orientation.PORTRAIT) ? issue.supportsPortrait() : issue.supportsLandscape();
        return supported ? orientation : orientation.getOtherOrientation();
    }

    private static String orientationName(Orientation orientation) {
        return orientation == Orientation.LANDSCAPE ? "landscape" : "portrait";
    }

    private AnalyticsListener analytics() {
        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(mPresentationIdentifier);
        return info != null ? info.getAnalyticsListener() : null;
    }

    @Override
    public int getCount() {
        return mIssue.spreadCount();
    }

    @Override
    public Fragment getItem(int position) {
        SpreadFragment fragment = SpreadFragment.newInstance(position, mPresentationIdentifier, mEnableCrosswords);
        fragment.setOrientation(mOrientation);
        // Portrait forces a one-page layout, while landscape lets the fragment lay out its whole
        // spread.
        fragment.setForceOnePageLayout(mOrientation == Orientation.PORTRAIT);
        // Paging is off while a spread is zoomed in. A scale of 1.5 disables it, and a scale of
        // 1.0 or less enables it again.
        fragment.setZoomViewListener((zoomView, scale) -> mSpreadPager.setPagingEnabled(scale <= 1.0f));
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The state adapter can hand back a fragment restored from saved state without calling
        // getItem, so the zoom listener and orientation are applied again here.
        SpreadFragment fragment = (SpreadFragment) super.instantiateItem(container, position);
        fragment.setZoomViewListener((zoomView, scale) -> mSpreadPager.setPagingEnabled(scale <= 1.0f));
        // The forced one-page layout is set here only on fragments that carry arguments.
        if (fragment.getArguments() != null) {
            fragment.setForceOnePageLayout(mOrientation == Orientation.PORTRAIT);
        }
        fragment.setOrientation(mOrientation);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The fragment leaves tracking before it is recycled and removed, so later orientation
        // changes skip it.
        mFragments.remove(position);
        ((SpreadFragment) object).recycle();
        super.destroyItem(container, position, object);
    }

    public void onOrientationChange(Orientation orientation) {
        if (orientation == mOrientation) {
            return;
        }
        // onRotated is sent only when the orientation being replaced passes isValid. The adapter
        // starts from Orientation.INVALID.
        boolean rotated = mOrientation.isValid();
        mOrientation = orientation;
        // The rule engine and every tracked fragment take the new orientation before analytics
        // hear of it.
        mRuleEngine.setCurrentOrientation(orientation);
        for (int i = 0; i < mFragments.size(); i++) {
            SpreadFragment fragment = mFragments.valueAt(i);
            fragment.setForceOnePageLayout(orientation == Orientation.PORTRAIT);
            fragment.setOrientation(orientation);
        }
        AnalyticsListener analytics = analytics();
        if (rotated && analytics != null) {
            analytics.onRotated(null, orientationName(orientation));
        }
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    /**
     * The page last navigated to, or the first page of the current spread.
     */
    public PageViewModel getCurrentPage() {
        SpreadViewModel spread = mIssue.getSpread(mSpreadPager.getCurrentItem());
        // mCurrentPage is kept only while it belongs to the spread now shown. After a swipe to
        // another spread, that spread's first page is returned.
        if (mCurrentPage != null && mCurrentPage.getSpread() == spread) {
            return mCurrentPage;
        }
        return spread.getFirstPage();
    }

    /**
     * Shows the spread of the page. The reason is reported as the navigation gesture.
     */
    public void setCurrentPage(PageViewModel page, String reason) {
        mCurrentPage = page;
        // A null reason is reported as "none".
        mPendingGesture = reason != null ? reason : "none";
        int position = page.getSpread().getIndexInIssue();
        // ViewPager calls onPageSelected only when the item actually changes. For the spread
        // already shown, it is called directly so the page is still recorded and reported. The
        // jump is not animated.
        if (mSpreadPager.getCurrentItem() != position) {
            mSpreadPager.setCurrentItem(position, false);
        } else {
            onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        String gesture = mPendingGesture;
        mPendingGesture = null;
        if (gesture == null) {
            // No pending gesture means the user swiped. A higher position counts as "leftswipe",
            // as in 4 to 5, and a lower one as "rightswipe". The first selection compares against
            // -1, so even position 0 counts as "leftswipe".
            gesture = (position > mLastPosition) ? "leftswipe" : "rightswipe";
        }
        mLastPosition = position;
        SpreadViewModel spread = mIssue.getSpread(position);
        // A page set by setCurrentPage on this spread is kept. Otherwise the spread's first page
        // becomes current.
        if (mCurrentPage == null || mCurrentPage.getSpread() != spread) {
            mCurrentPage = spread.getFirstPage();
        }
        if (mOnPageChanged != null) {
            mOnPageChanged.run();
        }
        AnalyticsListener analytics = analytics();
        if (analytics != null) {
            PageViewModel page = mCurrentPage;
            // Each selection sends one event with the page's index, the issue's page count, the
            // gesture and the orientation name.
            analytics.onNavigatedToPage(mActivity, null, page.getIndexInIssue(), mIssue.pageCount(), page.getGuid(),
                    page.getTitle(), page.getKicker(), page.getAnalyticsID(), gesture, orientationName(mOrientation));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The issue is the one read while its pages are on screen.
     */
    public void onAppear() {
        mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        // ViewPager does not call onPageSelected for the item shown first, so the first appearance
        // selects the current item by hand to report the opening page. Later appearances skip this
        // because mLastPosition is set by then.
        if (mLastPosition < 0) {
            onPageSelected(mSpreadPager.getCurrentItem());
        }
    }

    public void onStop() {
        // Turns paging back on, since a zoomed spread may have left it off.
        mSpreadPager.setPagingEnabled(true);
    }

    public void viewRemovedFromWindow() {
        // Once the pager's views leave the window, no fragment is tracked for orientation updates
        // until instantiateItem adds them again.
        mFragments.clear();
    }

    public void onDestroy() {
        // Undoes the listener the constructor added, and clears the issue from the rule engine.
        mSpreadPager.removeOnPageChangeListener(this);
        mRuleEngine.setCurrentlyReadingIssue(null);
    }
}
