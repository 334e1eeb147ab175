/*
 * Applies a column layouter to a RecyclerView. Each child's offsets are the layouter's cell
 * margins for its view type and its neighbours' types. After all children are drawn, a separator
 * tinted per view type is painted under each child the layouter marks as needing a bottom divider.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.news.NewsListAdapter

class NewsListSpacingItemDecoration(private val layouter: NewsListColumnLayouter,
                                    private val separatorDrawable: Drawable,
                                    private val separatorColorProvider: (viewType: Int) -> Int) : RecyclerView.ItemDecoration() {
    /**
     * Wrapped once so a tint can be set before each draw; the height is read from the unwrapped
     * drawable.
     */
    private val tintableDrawable = DrawableCompat.wrap(separatorDrawable)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
    {
        super.getItemOffsets(outRect, view, parent, state)

        // Without an adapter, the offsets stay as the superclass set them.
        parent.adapter?.apply {
            val childAdapterPosition = parent.getChildAdapterPosition(view)
            // For the first and last items the neighbour positions are -1 and itemCount, so
            // getItemViewType must accept them. View types must also be ViewType ordinals, because
            // they index values().
            val previousViewType = getItemViewType(childAdapterPosition - 1)
            val viewType = getItemViewType(childAdapterPosition)
            val nextViewType = getItemViewType(childAdapterPosition + 1)

            layouter.getCellMargins(view, NewsListAdapter.ViewType.values()[viewType], previousViewType, nextViewType).also { margins ->
                outRect.left = margins.left
                outRect.top = margins.top
                outRect.right = margins.right
                outRect.bottom = margins.bottom
            }
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val childCount = parent.childCount
        (0..childCount).forEach { index ->
            val child = parent.getChildAt(index) ?: return@forEach
            val childAdapterPosition = parent.getChildAdapterPosition(child)

            val adapter = parent.adapter ?: return@forEach
            val viewType = adapter.getItemViewType(childAdapterPosition)
            val nextViewType = adapter.getItemViewType(childAdapterPosition + 1)
            val viewTypeAfterNext = adapter.getItemViewType(childAdapterPosition + 2)

            if (layouter.viewTypeNeedsBottomDivider(viewType, nextViewType, viewTypeAfterNext)) {
                val horizontalPadding = layouter.horizontalPaddingForSeparator(viewType)
                val left = child.left + horizontalPadding
                val right = child.right - horizontalPadding
                val bottom = child.bottom
                // Top lies below bottom here: the separator covers intrinsicHeight pixels starting
                // at the child's bottom edge.
                val top = bottom + separatorDrawable.intrinsicHeight

                // The tint is set per child because the colour depends on its view type.
                tintableDrawable.setTint(separatorColorProvider(viewType))
                with(tintableDrawable) {
                    setBounds(left, bottom, right, top)
                    draw(c)
                }
            }
        }
    }
}
