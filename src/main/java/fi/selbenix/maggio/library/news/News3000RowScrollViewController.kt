/*
 * Shows one row of news items in a horizontal scroller. The owner gives the row its frames, index
 * and a weak delegate, then calls reloadItems. reloadItems hands back the views it holds, gets the
 * frames again from the delegate plus one view per frame, sizes an inner content frame to the
 * items' extent, and places each view relative to the topmost item. getVisibleIndexes checks the
 * last frames against the scroll window. prepareForReuse returns the row to an empty, unassigned
 * state.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import java.lang.ref.WeakReference

/**
 * One laid-out row of the news list in a horizontal scroller. Item frames are in list points; the
 * row places its items relative to its own top, asks the delegate for their views and gives them
 * back on reuse.
 */
class News3000RowScrollViewController(context: Context) {

    interface News3000RowScrollViewControllerDelegate {
        fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect>
        fun viewAt(index: Int, rowViewController: News3000RowScrollViewController): NewsItemView
        fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController)
    }

    /**
     * Clipping is off on both the scroller and the content frame, so item views that reach past
     * their parent's bounds still draw.
     */
    val scrollView: HorizontalScrollView = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        clipChildren = false
    }
    private val contentView = FrameLayout(context).apply { clipChildren = false }
    private var frames: List<LayoutRect> = emptyList()
    /**
     * Starts empty, so until a delegate is set reloadItems builds nothing and releaseViews only
     * detaches views.
     */
    private var delegate: WeakReference<News3000RowScrollViewControllerDelegate> = WeakReference(null)
    private val itemViews = mutableListOf<NewsItemView>()

    /**
     * -1 means no row is assigned; prepareForReuse sets it back.
     */
    var rowIndex: Int = -1
        private set

    init {
        // The wrap-content width lets the scroller measure and scroll the content. reloadItems
        // later replaces these params with an explicit pixel size.
        scrollView.addView(contentView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Only stores the data and builds no views; reloadItems replaces these frames with the
     * delegate's.
     */
    fun setRowData(itemFrames: List<LayoutRect>, rowIndex: Int) {
        frames = itemFrames
        this.rowIndex = rowIndex
    }

    fun setDelegate(delegate: WeakReference<News3000RowScrollViewControllerDelegate>) {
        this.delegate = delegate
    }

    fun reloadItems() {
        // Releasing first gives the delegate the previous views back before it is asked for new
        // ones.
        releaseViews()
        val delegate = delegate.get() ?: return
        frames = delegate.itemFrames(this)
        // Frames at y 120 and 150 with maxY 200 and 260 give top 120 and height 140 points. The
        // width is the largest maxX, so the gap from x 0 counts.
        val top = frames.minOfOrNull { it.y } ?: 0.0
        val width = frames.maxOfOrNull { it.maxX } ?: 0.0
        val height = frames.maxOfOrNull { it.maxY - top } ?: 0.0
        contentView.layoutParams = FrameLayout.LayoutParams(dpToPixels(width).toInt(), dpToPixels(height).toInt())
        frames.forEachIndexed { index, frame ->
            val view = delegate.viewAt(index, this)
            (view.parent as? ViewGroup)?.removeView(view)
            contentView.addView(view)
            // Only y is shifted, so the highest item sits at the content frame's top edge.
            view.setFrame(frame.x, frame.y - top, frame.width, frame.height)
            itemViews.add(view)
        }
    }

    /**
     * Indexes of the items at least partly inside the scrolled-to horizontal window.
     */
    fun getVisibleIndexes(): List<Int> {
        // Scroll offset and width are pixels, so they are converted to points like the frames.
        // With left 100 and width 300, an item from 380 to 480 counts, while one ending exactly at
        // 100 does not.
        val left = scrollView.scrollX.toDouble().pxToPoints()
        val right = left + scrollView.width.toDouble().pxToPoints()
        return frames.indices.filter { frames[it].maxX > left && frames[it].x < right }
    }

    fun removeFromParent() {
        (scrollView.parent as? ViewGroup)?.removeView(scrollView)
    }

    /**
     * Views are handed back before the frames are dropped, so the delegate still gets every view.
     */
    fun prepareForReuse() {
        releaseViews()
        scrollView.scrollTo(0, 0)
        frames = emptyList()
        rowIndex = -1
    }

    private fun releaseViews() {
        // Views are always detached from the content, but they reach the delegate only while it is
        // still alive.
        val delegate = delegate.get()
        itemViews.forEach { view ->
            contentView.removeView(view)
            delegate?.releaseView(view, this)
        }
        itemViews.clear()
    }
}
