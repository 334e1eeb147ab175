/*
 * A grid layout manager that recomputes its span count on every layout pass. The count is the
 * width minus horizontal padding, divided by the maximum column width using integer division. It
 * starts with one span. setMaxColumnWidth asks for a new layout only when the value actually
 * changes.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid whose column count follows the available width: as many columns as fit at the maximum
 * column width, at least one.
 */
public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private int mMaxColumnWidth;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, 1);
    }

    public void setMaxColumnWidth(int maxColumnWidth) {
        if (maxColumnWidth != mMaxColumnWidth) {
            mMaxColumnWidth = maxColumnWidth;
            requestLayout();
        }
    }

    /**
     * A width of 1000 with a maximum of 300 gives 3 columns, each about 333 wide. A width of 200
     * gives 0, which is raised to 1. A width that is still unmeasured (0) or an unset maximum also
     * yields 1.
     */
    static int columnCount(int availableWidth, int maxColumnWidth) {
        if (availableWidth <= 0 || maxColumnWidth <= 0) {
            return 1;
        }
        return Math.max(1, availableWidth / maxColumnWidth);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int columns = columnCount(availableWidth, mMaxColumnWidth);
        // The span count is updated before super lays out the children, so the new count takes
        // effect in this same pass.
        if (columns != getSpanCount()) {
            setSpanCount(columns);
        }
        super.onLayoutChildren(recycler, state);
    }
}
