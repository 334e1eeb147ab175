/*
 * Gives every grid cell the same inset on all four sides. The size comes from a dimension
 * resource, read once when the decoration is built, and is reused for each cell the RecyclerView
 * lays out.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fi.kymensanomat.android.R;

/**
 * Even spacing around the cells of an issue grid.
 */
public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
    private final int mMargin;

    public SingleProductGridMarginDecoration(Context context) {
        mMargin = context.getResources().getDimensionPixelSize(R.dimen.m_grid_item_margin);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Equal offsets on every side leave neighbouring cells twice the margin apart, while cells
        // at the edge keep a single margin to the list border.
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
