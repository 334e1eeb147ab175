/*
 * Feeds a ListView with table-of-contents rows from a list of TocViewEntry; setTocEntries swaps
 * the list and asks the view to redraw. getView inflates or recycles a row and caches its two
 * labels in a holder kept as the view tag. It then styles the title by indentation level and fills
 * in the page number. Until entries are set, no rows are reported.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.kymensanomat.android.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

public class TocViewAdapter extends BaseAdapter {

    public static class TocEntryViewHolder {
        public TextView titleLabel;
        public TextView pageNumberLabel;

        private TocEntryViewHolder() {}
    }

    private final LayoutInflater mLayoutInflater;
    private final int mIndentationWidth;
    private List<TocViewEntry> mTocEntries;

    public TocViewAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        // 20 dp is converted to pixels once; each indentation level adds that much left margin.
        mIndentationWidth = (int) Helpers.convertDpToPixels(layoutInflater.getContext(), 20);
    }

    @Override
    public int getCount() {
        return mTocEntries != null ? mTocEntries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mTocEntries != null ? mTocEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Replaced by the tagged holder whenever a recycled view is passed in.
        TocEntryViewHolder holder = new TocEntryViewHolder();

        View itemView;

        if (convertView == null) {
            itemView = mLayoutInflater.inflate(R.layout.m_toc_entry, parent, false /* attachToRoot */);

            holder.titleLabel = itemView.findViewById(R.id.m_toc_entry_title_label);
            holder.pageNumberLabel = itemView.findViewById(R.id.m_toc_entry_page_number_label);

            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (TocEntryViewHolder) itemView.getTag();
        }

        // getCount is 0 while mTocEntries is null; this asserts that no row is built before
        // setTocEntries.
        Assertions.assertTrue(mTocEntries != null);
        TocViewEntry tocEntry = mTocEntries.get(position);

        holder.titleLabel.setText(tocEntry.getTitle());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.titleLabel.getLayoutParams();
        // Both branches set typeface and margin because a recycled row keeps the last entry's
        // styling.
        if (tocEntry.getIndentationLevel() == 0) {
            holder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            layoutParams.leftMargin = 0;
        } else {
            holder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            layoutParams.leftMargin = tocEntry.getIndentationLevel() * mIndentationWidth;
        }

        // Clearing the text keeps a recycled row from showing an earlier entry's number.
        if (tocEntry.getPageNumber() != null) {
            holder.pageNumberLabel.setText(Integer.toString(tocEntry.getPageNumber()));
        } else {
            holder.pageNumberLabel.setText(null);
        }

        return itemView;
    }

    public void setTocEntries(List<TocViewEntry> tocEntries) {
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }
}
