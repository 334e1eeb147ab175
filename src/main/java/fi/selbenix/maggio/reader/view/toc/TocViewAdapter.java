/*
 * List adapter that shows a table of contents: it holds a list of articles and turns each one into
 * a row inflated from the entry layout. A recycled row keeps its label references in a holder
 * stored as the row's tag. The five label lookups therefore happen once per inflated row, and
 * later uses only refill text and visibility. Until setTocArticles supplies a list, the adapter
 * reports no rows.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.selbenix.common.Assertions;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.model.Article;

import java.util.List;
import java.util.Locale;

public class TocViewAdapter extends BaseAdapter {

    /**
     * Caches a row's label views; setViews must run before populate.
     */
    public static class TocEntryViewHolder {
        public TextView authorLabel;
        public TextView descriptionLabel;
        public TextView kickerLabel;
        public TextView pageNumberLabel;
        public TextView titleLabel;

        private TocEntryViewHolder() {}

        /**
         * Empty or missing kicker, author or description labels are hidden so they take no space.
         */
        public void populate(Article article) {
            if (TextUtils.isEmpty(article.getKicker())) {
                kickerLabel.setVisibility(View.GONE);
            } else {
                kickerLabel.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(article.getAuthor())) {
                authorLabel.setVisibility(View.GONE);
            } else {
                authorLabel.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(article.getShortDescription())) {
                descriptionLabel.setVisibility(View.GONE);
            } else {
                descriptionLabel.setVisibility(View.VISIBLE);
            }

            // Locale.US keeps the uppercasing independent of the device language.
            kickerLabel.setText(article.getKicker() != null ? article.getKicker().toUpperCase(Locale.US) : null);
            titleLabel.setText(article.getTitle());
            // Shows the article's first display page as a plain decimal number.
            pageNumberLabel.setText(String.valueOf(article.getIndexOfFirstPageForDisplay()));
            authorLabel.setText(article.getAuthor());
            descriptionLabel.setText(article.getShortDescription());
        }

        public void setViews(View view) {
            this.kickerLabel = (TextView)view.findViewById(R.id.maggioTocEntryKickerLabel);
            this.titleLabel = (TextView)view.findViewById(R.id.maggioTocEntryTitleLabel);
            this.pageNumberLabel = (TextView)view.findViewById(R.id.maggioTocEntryPageNumberLabel);
            this.authorLabel = (TextView)view.findViewById(R.id.maggioTocEntryAuthorLabel);
            this.descriptionLabel = (TextView)view.findViewById(R.id.maggioTocEntryDescriptionLabel);
        }
    }

    private List<Article> mTocEntries;
    private final LayoutInflater mLayoutInflater;

    public TocViewAdapter(LayoutInflater inflater) {
        mLayoutInflater = inflater;
    }

    @Override
    public int getCount() {
        return mTocEntries != null ? mTocEntries.size() : 0;
    }

    @Override
    public Object getItem(int id) {
        // Returns null before a list is set; a position outside the list throws from List.get.
        return mTocEntries != null ? mTocEntries.get(id) : null;
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the id, so ids change when the list is replaced.
        return id;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int id, View convertView, ViewGroup parent) {
        TocEntryViewHolder holder = new TocEntryViewHolder();
        View rowView;

        // A new row gets its holder attached as its tag, and a recycled row is expected to carry a
        // holder set here.
        if (convertView == null) {
            rowView = mLayoutInflater.inflate(R.layout.maggio_toc_entry, parent, false);

            holder.setViews(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (TocEntryViewHolder)rowView.getTag();
        }

        // ListView asks only for positions below getCount, which is zero until a list is set.
        Assertions.assertTrue(mTocEntries != null);
        holder.populate(mTocEntries.get(id));

        return rowView;
    }

    public void setTocArticles(List<Article> tocEntries) {
        // The list is kept by reference, not copied.
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }
}
