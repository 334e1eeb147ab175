/*
 * Shows the downloaded issues as a grid with a full-width header cell, and lets the user select
 * issues and delete them from the device. A loader created in onCreate fills the grid through
 * onIssuesLoaded. It is refreshed when the view is built and on each resume, and it is paused,
 * together with the progress broadcast receiver, in onPause. Clicks go to the host activity, which
 * must implement IssueCallbacks, unless delete mode is on; then they toggle entries in a set of
 * selected positions. The toolbar callbacks, the adapter's isSelected queries and the delete step
 * all read that set, while a global layout listener keeps the card wrapper's bottom margin in step
 * with whether rows are cut off.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.kymensanomat.android.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader;
import fi.selbenix.maggio.library.loader.IssueLoader;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;
import fi.selbenix.maggio.library.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class DownloadedIssuesFragment extends Fragment implements DeleteItemsToolbar.Listener, IssueViewHolderProvider, IssueLoader.IssueLoaderListener, DownloadedIssuesAdapter.SelectionDelegate, ScrollableFragment {

    /**
     * Resolved once per fragment instance; every visible string below is read through it.
     */
    private final @NonNull LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private static final String KEY_POSITION = "position";
    /**
     * Index given to newInstance; it stays 0 when no arguments are set, and it is what gets passed
     * to the host when an issue is opened.
     */
    private int position = 0;

    /**
     * The position goes into the arguments bundle because the framework restores arguments when it
     * recreates the fragment, but it does not keep constructor parameters.
     */
    public static DownloadedIssuesFragment newInstance(int position) {
        final DownloadedIssuesFragment ret = new DownloadedIssuesFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt(KEY_POSITION, position);
        ret.setArguments(arguments);
        return ret;
    }

    private DynamicColumnsGridLayoutManager mLayoutManager;

    private DownloadedIssuesAdapter mIssuesAdapter;
    private RecyclerView mGridView;
    private TextView mEmptyText;
    private DownloadedIssuesLoader mDownloadedIssuesLoader;
    private @Nullable IssueCallbacks mCallbacks;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Created once per fragment; it is registered in onResume and unregistered in onPause, so it
     * only receives progress broadcasts while the fragment is resumed.
     */
    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);

    private @NonNull final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;
    /**
     * Resolved when issues are deleted; if the holder is not configured then, deleting issues
     * throws.
     */
    private @Nullable AdManager mAdManager;
    private View mCardView;
    private boolean mInDeleteMode;
    /**
     * Positions toggled by clicks in delete mode. Each new load and each entry to or exit from
     * delete mode clears them, and deleteSelectedItems uses them as indices into mIssues.
     */
    private final HashSet<Integer> mSelectedPositions = new HashSet<>();
    /**
     * Last list delivered by the loader; it starts empty so it is never null before the first
     * load.
     */
    private List<CatalogEntry> mIssues = new ArrayList<CatalogEntry>();
    private DeleteItemsToolbar mDeleteItemsToolbar;

    @Override
    public void onAttach(final @NonNull Activity context) {
        // Checking the host here makes a missing interface fail at attach time instead of at the
        // first issue click.
        if (!(context instanceof IssueCallbacks)) {
            throw new IllegalStateException(context + " does not implement " + IssueCallbacks.class);
        }

        mCallbacks = (IssueCallbacks)context;

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Dropping the reference stops the detached fragment from holding on to the activity.
        mCallbacks = null;

        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            position = args.getInt(KEY_POSITION);
        }

        // The broadcast manager and loader live as long as the fragment, while views may be
        // rebuilt several times; the loader reports back through onIssuesLoaded.
        mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mDownloadedIssuesLoader = new DownloadedIssuesLoader();
        mDownloadedIssuesLoader.setListener(this);
    }

    @Override
    public @Nullable View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.m_fragment_downloaded_issues, container, false);

        // The header is inflated on its own and handed to the adapter; the span lookup below gives
        // position 0 the full row width.
        final View header = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false);
        final TextView separatorText = (TextView) header.findViewById(R.id.m_group_separator_text);
        separatorText.setText(mLocaleContext.getString(R.string.ui_tab_title_downloads));

        mIssuesAdapter = new DownloadedIssuesAdapter(
                getActivity(),
                header,
                new Function3<View, CatalogEntry, Integer, Unit>() {
                    @Override
                    public Unit invoke(View view, CatalogEntry issue, Integer position) {
                        onIssueClicked(view, issue, position);
                        return null;
                    }
                },
                this
        );

        mGridView = (RecyclerView) ret.findViewById(R.id.m_grid);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(getActivity()));
        mGridView.setAdapter(mIssuesAdapter);
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        // With 3 columns, position 0 spans 3 cells and fills a row by itself, and each later
        // position spans 1, giving three issues per row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return mLayoutManager.getSpanCount();
                }
                return 1;
            }
        });

        mGridView.setLayoutManager(mLayoutManager);

        mEmptyText = (TextView)ret.findViewById(android.R.id.empty);
        mEmptyText.setText(mLocaleContext.getString(R.string.ui_my_library_empty_msg));

        listenToLayoutGridViewChanges();
        mCardView = ret.findViewById(R.id.m_card_view_wrapper);
        mDeleteItemsToolbar = new DeleteItemsToolbar(
                ret.findViewById(R.id.m_delete_items_toolbar),
                ret.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                ret.findViewById(R.id.m_toolbar_delete_items_edit_active),
                mLocaleContext.getString(R.string.ui_delete_issues),
                this
        );
        // Fills the newly built view; onResume refreshes again every time the fragment returns to
        // the foreground.
        mDownloadedIssuesLoader.refresh();
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mDownloadedIssuesLoader.resume();
        mDownloadedIssuesLoader.refresh();
    }

    @Override
    public void onPause() {
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mDownloadedIssuesLoader.pause();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can run before onCreateView, when the toolbar is still null. Hiding
        // the tab closes the delete toolbar.
        if (!isVisibleToUser && mDeleteItemsToolbar != null) {
            mDeleteItemsToolbar.close();
        }
        updateViews();
    }

    @Override
    public void onIssuesLoaded(final @NonNull IssueLoader loader, final @NonNull List<CatalogEntry> issues) {
        // The column width is derived from the new issues before the adapter receives them.
        mLayoutManager.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(getActivity(), issues));
        // Stored positions refer to the previous list, so they are dropped before the new list is
        // shown.
        mSelectedPositions.clear();
        mIssuesAdapter.setIssues(issues);
        mIssues = issues;
        updateViews();
        if (issues.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean viewContainsItems() {
        return mIssuesAdapter.getItemCount() != 0;
    }

    @Override
    public IssueViewHolder getIssueViewHolder(final @NonNull UUID issueId) {
        // Only attached children are searched, so an issue whose cell is scrolled off screen
        // yields null.
        int childCount = mGridView.getChildCount();

        // Find the holder for the given issue id. The header cell, wherever it is after
        // scrolling, is not an IssueViewHolder.
        for (int i = 0; i < childCount; i++) {
            View child = mGridView.getChildAt(i);
            RecyclerView.ViewHolder holder = mGridView.getChildViewHolder(child);
            if (holder instanceof IssueViewHolder && issueId.equals(((IssueViewHolder) holder).getIssueId())) {
                return (IssueViewHolder) holder;
            }
        }

        return null;
    }

    /**
     * This helper method determines whether the whole view is visible (That every part of the
     * view is within the boundary of the grid view). This can be used to determine whether
     * a view is only partially visible.
     */
    private boolean itemViewIsFullyVisibleInGridView(View view) {
        Rect visibleRect = new Rect();
        mGridView.getDrawingRect(visibleRect);
        float itemTop = view.getY();
        float itemBottom = itemTop + view.getHeight();

        // Strict comparisons: an item whose top edge lies exactly on the grid's top edge counts as
        // not fully visible.
        return visibleRect.top < itemTop && visibleRect.bottom > itemBottom;
    }

    private void listenToLayoutGridViewChanges() {
        ViewTreeObserver viewTreeObserver = mGridView.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener listenerInstance = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateCardViewForScrolling();
                // Each callback unregisters this listener and posts a new registration. The update
                // therefore runs once per layout pass, and a fresh listener is in place for the
                // next one.
                restartLayoutListenerWithDelay(this);
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(listenerInstance);
    }

    private void restartLayoutListenerWithDelay(final ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver viewTreeObserver = mGridView.getViewTreeObserver();
        viewTreeObserver.removeOnGlobalLayoutListener(listener);

        // A Handler built with no arguments uses the current thread's Looper; a delay of 0 still
        // defers the re-registration until after the current layout dispatch has finished.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listenToLayoutGridViewChanges();
            }
        }, 0);
    }

    private void updateCardViewForScrolling() {
        boolean partialRowsVisible = false;
        // With no items, partialRowsVisible stays false and the bottom margin mirrors the top
        // margin.
        if (mIssuesAdapter.getItemCount() != 0) {
            View firstRow = mGridView.getChildAt(0);
            // getChildAt returns null when the index is past the attached children, and a null row
            // counts as partially visible.
            View lastRow = mGridView.getChildAt(mIssuesAdapter.getItemCount() - 1);
            partialRowsVisible =
                    !(firstRow != null && lastRow != null &&
                            itemViewIsFullyVisibleInGridView(firstRow) && itemViewIsFullyVisibleInGridView(lastRow));
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCardView.getLayoutParams();
        // If rows are cut off and the toolbar is 120 px tall, the bottom margin becomes 120;
        // otherwise a top margin of 16 gives a bottom margin of 16.
        int marginBottom =
                partialRowsVisible ? (mDeleteItemsToolbar != null ? mDeleteItemsToolbar.getHeight() : 0) :
                        layoutParams.topMargin;
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, marginBottom);
        mCardView.setLayoutParams(layoutParams);
    }

    @Override
    public void resetScroll() {
        UIUtils.scrollRecyclerViewToTop(mGridView);
    }

    private void onIssueClicked(final @NonNull View view, final @NonNull CatalogEntry issue, int position) {
        // In delete mode a click toggles the clicked position in the selection and never opens the
        // issue.
        if (mInDeleteMode) {
            if (mSelectedPositions.contains(position)) {
                mSelectedPositions.remove(position);
            } else {
                mSelectedPositions.add(position);
            }
            updateViews();
        } else {
            // Passes the fragment's own position from its arguments, not the clicked cell's
            // position.
            mCallbacks.onIssueSelected(issue, view, this.position);
        }
    }

    private void updateViews() {
        // Before onCreateView the toolbar and adapter do not exist yet, so there is nothing to
        // update.
        if (mDeleteItemsToolbar == null) {
            return;
        }
        final boolean canDelete = !mSelectedPositions.isEmpty();
        mDeleteItemsToolbar.update(canDelete);
        // A full data-set change makes every cell query isSelected again, so selection marks
        // follow the set.
        mIssuesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemDeletionModeActivated() {
        // No updateViews call here, so cells and toolbar refresh on the next selection change.
        mInDeleteMode = true;
        mSelectedPositions.clear();
    }

    @Override
    public void onDone() {
        mInDeleteMode = false;
        mSelectedPositions.clear();
        updateViews();
    }

    @Override
    public void onSelectButton() {
        // Acts as a toggle: it selects everything when nothing is selected, and clears the
        // selection otherwise.
        if (mSelectedPositions.isEmpty()) {
            // The item count includes the header cell. For example, 5 adapter items mean 4 issues,
            // so positions 0 to 3 are added.
            final int numberOfIssues = mIssuesAdapter.getItemCount() - 1;
            for (int i = 0; i < numberOfIssues; i++) {
                mSelectedPositions.add(i);
            }
        } else {
            mSelectedPositions.clear();
        }
        updateViews();
    }

    @Override
    public void onDeleteButton() {
        deleteSelectedItems();
    }

    private void deleteSelectedItems() {
        // The ad manager is fetched from the holder once, at first deletion, and cached in the
        // field after that.
        if (mAdManager == null && mAdManagerHolder.isConfigured()) {
            mAdManager = mAdManagerHolder.adManager();
        }
        if(mAdManager == null) {
            throw new IllegalStateException("Ad manager is null");
        }
        // The selected entries are collected first, so the deletion loop does not depend on the
        // position set while it runs.
        final ArrayList<CatalogEntry> selectedIssues = new ArrayList<>();
        for (final int position : mSelectedPositions) {
            selectedIssues.add(mIssues.get(position));
        }
        for (final CatalogEntry selectedIssue : selectedIssues) {
            final IssueDownloader issueDownloader = IssueDownloader.INSTANCE;
            // Each issue is removed by its UUID; its download directory is then cleaned by its
            // GUID together with the ad manager.
            issueDownloader.deleteIssue(selectedIssue.getUuid());
            // One analytics event is written per deleted issue, each with the attribute All set to
            // 0.
            LibraryAnalytics.INSTANCE.write(Event.create("Did delete issue dir").withAttribute("All", 0));
            issueDownloader.cleanIssueDownloadDir(getActivity(), selectedIssue.getGuid(), mAdManager, null);
        }
    }

    @Override
    public boolean isSelected(final int position) {
        // The adapter calls this for each cell to draw its selection state.
        return mSelectedPositions.contains(position);
    }

}
