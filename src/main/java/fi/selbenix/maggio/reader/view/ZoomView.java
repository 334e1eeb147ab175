/*
 * Zooms and pans its child views by setting its own scale and translation, with the pivot at the
 * top-left corner. Pinch and double-tap go through applyZoom, which keeps the content point under
 * the gesture's focus fixed, and setTranslations keeps the scaled content covering the whole view.
 * The listener is told when a pinch ends, after a double tap and when a finger lifts while zoomed
 * in.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Holds the page views of a spread and zooms them: pinch, or double tap to toggle between the
 * fitted size and the maximum zoom. While zoomed, dragging pans within the zoomed content.
 */
public class ZoomView extends FrameLayout {

    public interface ZoomViewListener {
        /**
         * Called when a zoom or pan gesture ends, with the scale it left the content at.
         */
        void onZoomChanged(ZoomView zoomView, float scale);
    }

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private ZoomViewListener mListener;
    private float mScale = 1.0f;
    private float mMaxScale = 3.0f;
    private boolean mZoomEnabled = true;

    public ZoomView(Context context) {
        super(context);
        // With the pivot at the origin, a content point x appears at x * scale + translation, the
        // formula the zoom maths relies on.
        setPivotX(0);
        setPivotY(0);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Touch coordinates arrive in this view's unscaled space, so they are mapped to
                // the parent's; e.g. scale 2, translation -100 and focus 150 give 200.
                applyZoom(mScale * detector.getScaleFactor(),
                        detector.getFocusX() * mScale + getTranslationX(),
                        detector.getFocusY() * mScale + getTranslationY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                notifyListener();
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted size and the maximum scale, keeping the tapped point
                // in place.
                zoomTo(mScale > 1.0f ? 1.0f : mMaxScale,
                        e.getX() * mScale + getTranslationX(), e.getY() * mScale + getTranslationY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the fitted size a drag is not consumed here.
                if (mScale <= 1.0f) {
                    return false;
                }
                setTranslations(getTranslationX() - dx, getTranslationY() - dy);
                return true;
            }
        });
    }

    public float getZoomScale() {
        return mScale;
    }

    public void setMaxScale(float maxScale) {
        // Never below 1.0, so the maximum can't fall under the fitted size.
        mMaxScale = Math.max(1.0f, maxScale);
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        mZoomEnabled = zoomEnabled;
    }

    public void setZoomViewListener(ZoomViewListener listener) {
        mListener = listener;
    }

    /**
     * Zooms so that the content point under (focusX, focusY), in this view's parent, stays put.
     */
    public void zoomTo(float scale, float focusX, float focusY) {
        applyZoom(scale, focusX, focusY);
        notifyListener();
    }

    public void resetZoom() {
        mScale = 1.0f;
        setScaleX(1.0f);
        setScaleY(1.0f);
        setTranslationX(0);
        setTranslationY(0);
    }

    private void applyZoom(float scale, float focusX, float focusY) {
        // Clamped to between 1.0 and the maximum scale.
        float newScale = Math.max(1.0f, Math.min(mMaxScale, scale));
        // The content point under the focus, found with the old scale; mScale must be updated only
        // after this.
        float contentX = (focusX - getTranslationX()) / mScale;
        float contentY = (focusY - getTranslationY()) / mScale;
        mScale = newScale;
        setScaleX(newScale);
        setScaleY(newScale);
        // Puts that content point back under the focus; e.g. zooming 1 to 2 at focus 100 from
        // translation 0 gives content point 100 and translation 100 - 200 = -100.
        setTranslations(focusX - contentX * newScale, focusY - contentY * newScale);
    }

    private void setTranslations(float tx, float ty) {
        // Uses the current mScale; e.g. width 1000 at scale 2 allows translations from -1000 to 0,
        // so no gap opens at any edge.
        float minX = getWidth() - getWidth() * mScale;
        float minY = getHeight() - getHeight() * mScale;
        setTranslationX(Math.max(minX, Math.min(0, tx)));
        setTranslationY(Math.max(minY, Math.min(0, ty)));
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onZoomChanged(this, mScale);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes multi-finger gestures, and every gesture while zoomed in, away from the children.
        return mZoomEnabled && (event.getPointerCount() > 1 || mScale > 1.0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomEnabled) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Finger up while zoomed ends a pan, so the listener gets the final position.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mScale > 1.0f) {
            notifyListener();
        }
        // Consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }
}
