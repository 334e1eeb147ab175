/*
 * Puts a copied list of issues behind one header view. The item count is the issue count plus one,
 * position 0 is the header, and every other position maps to issue index position minus one. Each
 * issue cell is inflated per holder and bound with its name, cover, a selection mark from the
 * delegate, and a click callback that receives the view, entry and issue index.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * The downloads grid: a header at adapter position 0, then one cell per issue. Clicks and the
 * selection delegate use the issue index (adapter position - 1).
 */
public class DownloadedIssuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface SelectionDelegate {
        /**
         * Called on each bind, so a changed selection shows only after the rows are bound again.
         */
        boolean isSelected(int issueIndex);
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ISSUE = 1;

    private final Activity mActivity;
    private final View mHeader;
    private final Function3<View, CatalogEntry, Integer, Unit> mOnClick;
    private final SelectionDelegate mSelectionDelegate;
    private List<CatalogEntry> mIssues = new ArrayList<>();

    public DownloadedIssuesAdapter(Activity activity, View header, Function3<View, CatalogEntry, Integer, Unit> onClick, SelectionDelegate selectionDelegate) {
        mActivity = activity;
        mHeader = header;
        mOnClick = onClick;
        mSelectionDelegate = selectionDelegate;
    }

    public void setIssues(@NonNull List<CatalogEntry> issues) {
        // Copied so that later changes to the caller's list do not reach the adapter; every row is
        // then bound again.
        mIssues = new ArrayList<>(issues);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list still gives one item, the header.
        return mIssues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ISSUE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // The single header view can have only one parent, so it is detached before a new
            // holder wraps it.
            if (mHeader.getParent() instanceof ViewGroup) {
                ((ViewGroup) mHeader.getParent()).removeView(mHeader);
            }
            return new RecyclerView.ViewHolder(mHeader) { };
        }
        final View cell = LayoutInflater.from(mActivity).inflate(R.layout.m_issue_cell, parent, false);
        return new IssueViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof IssueViewHolder)) {
            // The header holder has nothing to bind.
            return;
        }
        // Position 3 is issue index 2, because the header takes position 0.
        final int issueIndex = position - 1;
        final CatalogEntry issue = mIssues.get(issueIndex);
        final IssueViewHolder issueHolder = (IssueViewHolder) holder;
        issueHolder.setIssueId(issue.getUuid());
        issueHolder.nameView.setText(issue.getName());
        issueHolder.setProgress(-1);
        issueHolder.selectionMark.setVisibility(mSelectionDelegate.isSelected(issueIndex) ? View.VISIBLE : View.GONE);
        ImageLoading.loadImageWithPlaceholders(issue.getCoverImageUrl(), issueHolder.coverView);
        // The issue and index are captured at bind time.
        issueHolder.itemView.setOnClickListener(v -> mOnClick.invoke(v, issue, issueIndex));
    }
}
