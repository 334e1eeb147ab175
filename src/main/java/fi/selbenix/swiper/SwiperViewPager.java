/*
 * Pages like a plain ViewPager, but while swiping is off it neither intercepts nor handles
 * touches, so user drags do nothing.
 */
package fi.selbenix.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off.
 */
public class SwiperViewPager extends ViewPager {
    /**
     * Starts true, so a new pager swipes until setSwipeEnabled(false) is called.
     */
    private boolean mSwipeEnabled = true;

    public SwiperViewPager(Context context) {
        super(context);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With swiping off, the short-circuit skips the ViewPager entirely, so it never sees a
        // drag and cannot start one.
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwipeEnabled && super.onTouchEvent(event);
    }
}
