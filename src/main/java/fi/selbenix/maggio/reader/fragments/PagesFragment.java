/*
 * Shows an issue's pages in a SpreadPager driven by a PagesPagerAdapter, and remembers where the
 * reader was. onCreate resolves the issue from the presentation identifier in the arguments and
 * restores the last page index from SharedPreferences. onCreateView builds the view and adapter
 * once and reuses them, and onPause writes the index back under the same per-issue key.
 * mPendingCurrentPage holds the page while no adapter exists, and getCurrentPage and
 * setCurrentPage fall back to it. Lifecycle and configuration events are forwarded to the adapter
 * so it follows orientation and visibility.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;

/**
 * A Fragment showing the pages of a particular issue in a SpreadPager.
 */
public class PagesFragment extends Fragment
{
    public static final String  ENABLE_CROSSWORDS = "enable_crosswords";
    public static final int     NAVIGATION_BAR_THICKNESS = 60;
    private IssueViewModel      mIssue;
    private SharedPreferences   mPrefs;
    private PagesPagerAdapter   mPagesPagerAdapter;
    private RuleEngine          mRuleEngine;
    private GridButtonListener  mGridButtonListener;
    private SpreadPager         mSpreadPager;
    private PageViewModel       mPendingCurrentPage;
    private View                mRootView;

    /**
     * Callback for the "grid view" button interaction.
     */
    public interface GridButtonListener
    {
        /**
         * @param view Button view
         */
        void onShowGridToc(View view);
    }

    /**
     * Hides the soft keyboard if a view of the activity currently has focus.
     */
    private void hideSoftInput()
    {
        if (getActivity() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * The identifier is stored under the same key that onCreate and onCreateView read, and the
     * crosswords flag is passed through unchanged to the adapter.
     */
    public static PagesFragment newInstance(final String issuePresentationIdentifierKey, final boolean enableCrosswords)
    {
        PagesFragment pf = new PagesFragment();
        Bundle bs = new Bundle();
        bs.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifierKey);
        bs.putBoolean(ENABLE_CROSSWORDS, enableCrosswords);
        pf.setArguments(bs);
        return pf;
    }

    private Orientation orientationForIssue()
    {
        // Throws rather than guessing, but updateOrientation only reaches it once the adapter
        // exists, and the adapter is only built after onCreate has set mIssue.
        if (mIssue != null) {
            return PagesPagerAdapter.orientationForIssue(
                getActivity().getWindowManager().getDefaultDisplay(),
                getActivity().getResources().getConfiguration(),
                mIssue);
        } else {
            throw new IllegalStateException("Must have issue");
        }
    }

    private void updateOrientation()
    {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onOrientationChange(orientationForIssue());
        }
    }

    /**
     * If the PagerAdapter exists, return its current page. If not, return the saved value.
     * @return the current page
     */
    public PageViewModel getCurrentPage()
    {
        if (mPagesPagerAdapter != null) {
            return mPagesPagerAdapter.getCurrentPage();
        }

        return mPendingCurrentPage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);

        updateOrientation();
        updateLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A finishing activity leaves mIssue and mPrefs null; onCreateView then returns null, and
        // the later callbacks skip their work because no adapter is created.
        if (getActivity().isFinishing()) {
            return;
        }
        String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        final Maggio.IssuePresentationInfo issuePresentationInfo = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier);

        // Without presentation info the activity is finished, so onCreateView also returns early.
        if (issuePresentationInfo == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = issuePresentationInfo.getIssue();
        mRuleEngine = Maggio.getInstance().getRuleEngine();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Clamps the saved index to the last page, e.g. a stored 40 on a 32-page issue gives 31;
        // the key matches the one written in onPause.
        final int currentPageIndex = Math.min(mIssue.pageCount() - 1,
            mPrefs.getInt("lastPageIndex." + mIssue.getGuid(), 0));

        mPendingCurrentPage = mIssue.getPage(currentPageIndex);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getActivity().isFinishing()) {
            return null;
        }

        // The root view is inflated once and kept across view destruction; on later calls only
        // orientation and layout are refreshed and the existing pager is shown again.
        if (mRootView == null) {
            // Inflated without a parent because the fragment container attaches it; onDestroyView
            // detaches it again so it can be reattached.
            mRootView = inflater.inflate(R.layout.fragment_pages, null);

            if (mSpreadPager == null) {
                mSpreadPager = (SpreadPager) mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                mSpreadPager.setPageMargin(50);
                mSpreadPager.setOffscreenPageLimit(1);
            }

            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                mSpreadPager.setBackgroundColor(Color.BLUE);
            }

            if (mPagesPagerAdapter == null) {
                mPagesPagerAdapter = new PagesPagerAdapter(getActivity(),
                    getChildFragmentManager(),
                    mRuleEngine,
                    getArguments().getString("MaggioReaderIssuePresentationIdentifier"),
                    mIssue,
                    mSpreadPager,
                    () -> hideSoftInput(),
                    getArguments().getBoolean(ENABLE_CROSSWORDS)
                );
            }

            updateOrientation();

            // Applied after updateOrientation so the adapter already has its orientation, then
            // cleared so getCurrentPage reads from the adapter from here on.
            if (mPendingCurrentPage != null) {
                mPagesPagerAdapter.setCurrentPage(mPendingCurrentPage, null);
                mPendingCurrentPage = null;
            }

            mRootView.findViewById(R.id.show_thumbnail_grid_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive before setGridButtonListener has been called are ignored.
                    if (mGridButtonListener != null) {
                        mGridButtonListener.onShowGridToc(v);
                    }
                }
            });
        } else {
            updateOrientation();
            updateLayout();
        }

        return mRootView;
    }

    private void updateLayout()
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroyView()
    {
        if (mPagesPagerAdapter != null) {
            // Keeps the adapter's current page in mPendingCurrentPage before the adapter is told
            // its view left the window.
            mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();
            mPagesPagerAdapter.viewRemovedFromWindow();
        }
        // A view can have only one parent, so the kept root must be removed from its old container
        // before onCreateView returns it again.
        if (mRootView != null) {
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRootView);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mPagesPagerAdapter == null) {
            return;
        }
        // Persists the page under the per-issue key that onCreate reads; the null check above
        // covers fragments that never built a view.
        final int indexInIssue = mPagesPagerAdapter.getCurrentPage().getIndexInIssue();
        mPrefs.edit().putInt("lastPageIndex." + mIssue.getGuid(),
            indexInIssue).apply();
    }

    @Override
    public void onStart() {
        // Orientation is refreshed before the pager reappears, and the rule engine is switched to
        // page mode each time the fragment starts.
        updateOrientation();
        updateLayout();
        super.onStart();
        if (mRuleEngine != null) {
            mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onAppear();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onStop();
            // When the activity is finishing, the adapter is destroyed already at stop; onDestroy
            // calls the adapter's onDestroy again later.
            if (getActivity().isFinishing()) {
                mPagesPagerAdapter.onDestroy();
            }
        }
    }

    /**
     * Before the adapter exists only the page is kept and the reason is dropped; the page is
     * applied without a reason in onCreateView.
     */
    public void setCurrentPage(PageViewModel page, String reason)
    {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.setCurrentPage(page, reason);
        } else {
            mPendingCurrentPage = page;
        }
    }

    public void setGridButtonListener(final GridButtonListener gridButtonListener)
    {
        mGridButtonListener = gridButtonListener;
    }
}
