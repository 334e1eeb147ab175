/*
 * Shows one e-paper tab as a grid of issue covers. Each reload reads the shared issue catalog,
 * looks up the tab's configuration in UserProfile by the tab id from the arguments, and filters
 * and sorts the issues with issuesForTab. It then sizes the columns with
 * calculateMaximumColumnWidth and gives the list to the inner adapter. Reloads happen when the
 * view is made, on each resume and on each sync-end broadcast, which is only received between
 * onResume and onPause. Taps go to the host activity when it implements IssueCallbacks, together
 * with this page's position.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import fi.kymensanomat.android.R;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager;
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider;
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration;
import fi.selbenix.maggio.library.util.ProgressChangeHandler;

/**
 * An e-paper tab: the catalog's issues of the tab's product tags, newest first, as a grid of
 * covers. It reloads when a sync ends; a tap goes to IssueCallbacks.onIssueSelected.
 */
public class ProductsFragment extends Fragment implements IssueViewHolderProvider, ScrollableFragment {
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_TAB_ID = "tab_id";
    /** Cover aspect ratio (width / height) assumed when an issue has no cover size. */
    private static final float DEFAULT_COVER_ASPECT = 0.75f;

    /**
     * This page's position in the swiper, passed to onIssueSelected with each tap.
     */
    private int mPosition;
    private String mTabId;
    @Nullable
    private IssueCallbacks mCallbacks;
    private RecyclerView mGridView;
    private TextView mEmptyText;
    private DynamicColumnsGridLayoutManager mLayoutManager;
    private final IssuesAdapter mAdapter = new IssuesAdapter();
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Built with this fragment as its IssueViewHolderProvider, and registered only while the
     * fragment is resumed.
     */
    private final BroadcastReceiver mProgressChangeReceiver = new ProgressChangeHandler(this);
    /**
     * Each sync-end broadcast rebuilds the grid from the catalog as it is at that moment.
     */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * Values go into the arguments Bundle because the system keeps it when it recreates the
     * fragment, while fields set on the instance are lost.
     */
    public static ProductsFragment newInstance(int position, String tabId) {
        final ProductsFragment fragment = new ProductsFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt(KEY_POSITION, position);
        arguments.putString(KEY_TAB_ID, tabId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The widest column the grid should use: the base cover width, widened for covers wider than
     * the default portrait aspect (at most double).
     */
    public static int calculateMaximumColumnWidth(Context context, List<CatalogEntry> issues) {
        // Worked example with a base of 200 px. Square 1000x1000 covers give aspect 1.0, and 1.0 /
        // 0.75 ≈ 1.33, so the result is 266 px. A 2000x1000 cover gives 2.0 / 0.75 ≈ 2.67, which
        // is capped to 2, so the result is 400 px.
        final int baseWidth = context.getResources().getDimensionPixelSize(R.dimen.m_issue_cover_max_width);
        // Because the search starts at the default aspect, a list with only portrait covers or no
        // sizes keeps the base width. Covers narrower than 0.75 never shrink it.
        float widestAspect = DEFAULT_COVER_ASPECT;
        for (final CatalogEntry issue : issues) {
            final IntSize size = issue.getCoverImageSize();
            // Missing or zero sizes are skipped, which also keeps a zero height out of the
            // division.
            if (size != null && size.width > 0 && size.height > 0) {
                widestAspect = Math.max(widestAspect, (float) size.width / size.height);
            }
        }
        // The cast truncates toward zero, so fractional pixels are dropped.
        return (int) (baseWidth * Math.min(2f, widestAspect / DEFAULT_COVER_ASPECT));
    }

    /**
     * The issues of the tab's product tags (primary, listed and secondary), newest first.
     */
    static List<CatalogEntry> issuesForTab(@NonNull List<? extends CatalogEntry> catalog, @Nullable TabConfiguration tab) {
        final List<CatalogEntry> result = new ArrayList<>();
        if (tab == null) {
            return result;
        }
        // Primary and secondary tags go into one list, so an issue matches when its product tag is
        // in either one.
        final List<String> tags = new ArrayList<>();
        if (tab.getProductTags() != null) {
            tags.addAll(Arrays.asList(tab.getProductTags()));
        }
        if (tab.secondaryProductTags != null) {
            tags.addAll(Arrays.asList(tab.secondaryProductTags));
        }
        // Matches keep their catalog order. Collections.sort is stable, so issues with equal dates
        // stay in that order.
        for (final CatalogEntry issue : catalog) {
            if (tags.contains(issue.getProductTag())) {
                result.add(issue);
            }
        }
        Collections.sort(result, (a, b) -> {
            final Date da = a.getPublishDate();
            final Date db = b.getPublishDate();
            // Issues without a publish date go last: a null first date returns 1, a null second
            // date returns -1, and two nulls return 0.
            if (da == null || db == null) {
                return da == null ? (db == null ? 0 : 1) : -1;
            }
            // Comparing db to da reverses the natural order, so later dates come first.
            return db.compareTo(da);
        });
        return result;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // A host that does not implement IssueCallbacks leaves mCallbacks null, and taps then do
        // nothing.
        if (activity instanceof IssueCallbacks) {
            mCallbacks = (IssueCallbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that a tap after detach does not reach the old activity.
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt(KEY_POSITION);
            mTabId = args.getString(KEY_TAB_ID);
        }
        mBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.m_fragment_products, container, false);
        mGridView = view.findViewById(R.id.m_grid);
        mEmptyText = view.findViewById(android.R.id.empty);
        // reload sets this manager's maximum column width each time the issue list changes.
        mLayoutManager = new DynamicColumnsGridLayoutManager(getContext());
        mGridView.setLayoutManager(mLayoutManager);
        mGridView.addItemDecoration(new SingleProductGridMarginDecoration(requireContext()));
        mGridView.setAdapter(mAdapter);
        // This is the first fill. Any reload before this point returned early because mGridView
        // was still null.
        reload();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers are only registered while resumed. A sync that ends while the fragment is
        // paused is therefore picked up by the reload at the end of onResume.
        mBroadcastManager.registerReceiver(mProgressChangeReceiver, ProgressChangeHandler.getProgressFilter());
        mBroadcastManager.registerReceiver(mSyncReceiver, new IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END"));
        reload();
    }

    @Override
    public void onPause() {
        // Mirrors the registration in onResume, so each receiver is registered and unregistered
        // once per resume.
        mBroadcastManager.unregisterReceiver(mProgressChangeReceiver);
        mBroadcastManager.unregisterReceiver(mSyncReceiver);
        super.onPause();
    }

    private void reload() {
        // Returns early when onCreateView has not yet made the grid, or when no context is
        // attached.
        if (mGridView == null || getContext() == null) {
            return;
        }
        final IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        // A missing catalog counts as an empty one, so the empty text is shown.
        final List<MaggioIssue> all = catalog != null ? catalog.getIssues() : Collections.<MaggioIssue>emptyList();
        final List<CatalogEntry> issues = issuesForTab(all, findTab());
        // The width is recomputed from the filtered list, so one wide cover in this tab widens
        // every column.
        mLayoutManager.setMaxColumnWidth(calculateMaximumColumnWidth(requireContext(), issues));
        mAdapter.setIssues(issues);
        mEmptyText.setVisibility(issues.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Nullable
    private TabConfiguration findTab() {
        // Tab configurations are read again from UserProfile on each reload. A tab id that is no
        // longer configured gives null, which leads to an empty grid.
        final TabConfiguration[] tabs = UserProfile.newInstance(getContext()).getTabConfigurations();
        if (tabs == null || mTabId == null) {
            return null;
        }
        for (final TabConfiguration tab : tabs) {
            if (mTabId.equals(tab.getIdentifier())) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Scrolls the grid to the issue, if the tab shows it.
     */
    public void scrollToIssue(@NonNull UUID issueId) {
        // The index is taken from the adapter's current list. It is -1 when this tab does not show
        // the issue, and the scroll position is then left as it is.
        final int index = mAdapter.indexOf(issueId);
        if (index >= 0 && mGridView != null) {
            mGridView.scrollToPosition(index);
        }
    }

    @Nullable
    @Override
    public IssueViewHolder getIssueViewHolder(@NonNull UUID issueId) {
        if (mGridView == null) {
            return null;
        }
        // Only attached children are searched, so an issue whose cell is off screen has no holder
        // and null is returned.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            final RecyclerView.ViewHolder holder = mGridView.getChildViewHolder(mGridView.getChildAt(i));
            // Holders are matched by the id set in onBindViewHolder; a recycled holder carries the
            // id of its latest bind.
            if (holder instanceof IssueViewHolder && issueId.equals(((IssueViewHolder) holder).getIssueId())) {
                return (IssueViewHolder) holder;
            }
        }
        return null;
    }

    @Override
    public void resetScroll() {
        if (mGridView != null) {
            mGridView.smoothScrollToPosition(0);
        }
    }

    private void onIssueClicked(View view, CatalogEntry issue) {
        if (mCallbacks != null) {
            mCallbacks.onIssueSelected(issue, view, mPosition);
        }
    }

    private class IssuesAdapter extends RecyclerView.Adapter<IssueViewHolder> {
        private List<CatalogEntry> mIssues = new ArrayList<>();

        void setIssues(List<CatalogEntry> issues) {
            // The list is stored as given, not copied. reload builds a new list each time.
            mIssues = issues;
            notifyDataSetChanged();
        }

        int indexOf(UUID issueId) {
            for (int i = 0; i < mIssues.size(); i++) {
                // Linear search by UUID. The first match wins, and -1 is returned when nothing
                // matches.
                if (issueId.equals(mIssues.get(i).getUuid())) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getItemCount() {
            return mIssues.size();
        }

        @NonNull
        @Override
        public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.m_issue_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
            final CatalogEntry issue = mIssues.get(position);
            holder.setIssueId(issue.getUuid());
            holder.nameView.setText(issue.getName());
            // Recycled cells are reset: -1 hides the progress bar and the selection mark is
            // hidden. The progress receiver can update the bar after this.
            holder.setProgress(-1);
            holder.selectionMark.setVisibility(View.GONE);
            ImageLoading.loadImageWithPlaceholders(issue.getCoverImageUrl(), holder.coverView);
            // The listener captures this bind's issue, and a later rebind replaces it with the new
            // one.
            holder.itemView.setOnClickListener(v -> onIssueClicked(v, issue));
        }
    }
}
