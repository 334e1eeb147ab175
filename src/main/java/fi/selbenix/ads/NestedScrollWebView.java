/*
 * A WebView that reports vertical touch drags to a nested-scrolling parent. On each move the
 * parent may consume part of the drag first, the page scrolls with the rest, and whatever the page
 * did not use is offered to the parent again. mNestedOffsetY tracks how far the view itself has
 * moved in the window because of the parent's scrolling, and that amount is added back to every
 * event so the WebView sees steady coordinates. Each overridden NestedScrollingChild method
 * delegates to one NestedScrollingChildHelper.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * A WebView that takes part in nested scrolling: vertical drags are offered to the scrolling
 * parent before and after the page scrolls.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    private int mLastY;
    /**
     * Sum of the window offsets the parent reported during the current gesture; reset on each
     * ACTION_DOWN.
     */
    private int mNestedOffsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Works on a copy so the offsets never change the caller's event; the copy is recycled at
        // the end.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        event.offsetLocation(0, mNestedOffsetY);
        int eventY = (int) ev.getY();
        boolean handled;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handled = super.onTouchEvent(event);
                mLastY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; e.g. going from y 500 to 470 gives 30.
                int deltaY = mLastY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    // E.g. if the parent consumes 10 of 30 px, the page is left with 20.
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                // Subtracting the view's shift keeps the next delta measured in the same frame of
                // reference.
                mLastY = eventY - mScrollOffset[1];
                int oldY = getScrollY();
                handled = super.onTouchEvent(event);
                int scrolledY = getScrollY() - oldY;
                // The page's real scroll, taken from getScrollY before and after, is reported as
                // consumed and the rest as unconsumed; e.g. with 20 px left and 5 scrolled, 15 go
                // to the parent.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, mScrollOffset)) {
                    mLastY -= mScrollOffset[1];
                    mNestedOffsetY += mScrollOffset[1];
                }
                break;
            default:
                handled = super.onTouchEvent(event);
                // Every other action, up and cancel included, ends the nested scroll.
                stopNestedScroll();
                break;
        }
        event.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
