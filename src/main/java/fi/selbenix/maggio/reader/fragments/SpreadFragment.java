/*
 * Displays one spread of an issue in a SpreadView built in code. newInstance stores the spread
 * index, presentation identifier and crosswords flag in the arguments, onAttach resolves the issue
 * and spread from them, and onCreateView creates the view with the one-page flag and the zoom
 * listener. The spread is only handed to the view once an orientation other than INVALID is known,
 * either in onCreateView or later through setOrientation, so setOrientation must be called for
 * content to appear. recycle releases the view and drops the model references.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ZoomView;

public class SpreadFragment extends Fragment
{
    private static final String ARG_SPREAD_INDEX = "spread_index";
    private static final String ARG_IN_ONE_PAGE_PORTRAIT_MODE = "in_one_page_portrait_mode";
    private static final String ARG_ENABLE_CROSSWORDS = "enable_crosswords";
    private String mIssuePresentationIdentifier;
    private IssueViewModel mIssue;
    private SpreadViewModel mSpread;
    private SpreadView mSpreadView;
    private ZoomView.ZoomViewListener mZoomViewListener;
    private boolean mInOnePagePortraitMode;
    /**
     * Starts as INVALID, which getOrientation refuses, so no spread is shown until setOrientation
     * supplies a real value.
     */
    private Orientation mOrientation = Orientation.INVALID;

    private Orientation getOrientation()
    {
        if (mOrientation != Orientation.INVALID) {
            return mOrientation;
        }
        throw new IllegalStateException("Orientation must be valid");
    }

    public static SpreadFragment newInstance(int spreadIndex,
                                             final String issuePresentationIdentifier,
                                             boolean enableCrossword)
    {
        SpreadFragment fragment = new SpreadFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SPREAD_INDEX, spreadIndex);
        args.putString("MaggioReaderIssuePresentationIdentifier", issuePresentationIdentifier);
        // The one-page flag always starts false here; setForceOnePageLayout changes it later.
        args.putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, false);
        args.putBoolean(ARG_ENABLE_CROSSWORDS, enableCrossword);
        fragment.setArguments(args);
        return fragment;
    }

    public SpreadViewModel getSpread()
    {
        return mSpread;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Returning here, or when presentation info is missing, leaves mSpread null, so
        // onCreateView creates the view without a spread.
        if (activity.isFinishing()) {
            return;
        }

        final int spreadIndex = getArguments().getInt(ARG_SPREAD_INDEX);
        mIssuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        mInOnePagePortraitMode = getArguments().getBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE);
        final Maggio.IssuePresentationInfo issuePresentationInfo =
            Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);

        if (issuePresentationInfo == null) {
            Log.error("No presentation info.");
            activity.finish();
            return;
        }

        mIssue = issuePresentationInfo.getIssue();
        mSpread = mIssue.getSpread(spreadIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int viewMode = 2;

        mSpreadView = new SpreadView(getActivity(),
            viewMode,
            mIssuePresentationIdentifier,
            getArguments().getBoolean(ARG_ENABLE_CROSSWORDS));

        mSpreadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        mSpreadView.setForceOnePageLayout(mInOnePagePortraitMode);

        // Also guards against a null orientation, since setOrientation stores whatever it is
        // given; getOrientation cannot throw once this check passes.
        if (mSpread != null && mOrientation != null && mOrientation != Orientation.INVALID) {
            mSpreadView.set(mSpread, getOrientation(), true);
        }

        // Null if setZoomViewListener was not called before the view was created; a listener set
        // later is not passed to an existing view.
        mSpreadView.setZoomViewListener(mZoomViewListener);

        return mSpreadView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * After recycle the fragment holds neither view nor spread, so setOrientation has no effect
     * and a later onCreateView builds a view without a spread.
     */
    public void recycle() {
        if (mSpreadView != null) {
            mSpreadView.recycle();
            mSpreadView = null;
        }

        mIssue = null;
        mSpread = null;
    }

    public void setForceOnePageLayout(boolean enabled)
    {
        // Written into the arguments as well, so the flag survives when the fragment is recreated
        // from its arguments and read again in onAttach.
        getArguments().putBoolean(ARG_IN_ONE_PAGE_PORTRAIT_MODE, enabled);
        mInOnePagePortraitMode = enabled;

        if (mSpreadView != null) {
            mSpreadView.setForceOnePageLayout(enabled);
        }
    }

    public void setOrientation(final Orientation orientation)
    {
        mOrientation = orientation;

        if (mSpreadView != null) {
            // Reuses the spread and interactive flag already in the view and changes only the
            // orientation. If the view has no spread yet, mSpread is set as onCreateView would.
            if (mSpreadView.getSpread() == null) {
                mSpreadView.set(mSpread, mOrientation, true);
            } else {
                mSpreadView.set(mSpreadView.getSpread(),
                    mOrientation,
                    mSpreadView.isInteractive());
            }
        }
    }

    public void setZoomViewListener(final ZoomView.ZoomViewListener zoomViewListener)
    {
        mZoomViewListener = zoomViewListener;
    }
}
