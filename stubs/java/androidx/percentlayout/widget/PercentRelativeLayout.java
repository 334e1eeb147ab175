/*
 * Stand-in for androidx.percentlayout's PercentRelativeLayout (not served): a RelativeLayout whose
 * children may give app:layout_widthPercent / layout_heightPercent (fractions of this layout's
 * size) and app:layout_aspectRatio (width / height, filling the missing dimension). Only the
 * members the app uses.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Percent sizes are written into each child's layout params and never put back. The library, by
 * contrast, restores the original sizes after layout, and its margin-percent attributes are not
 * read here at all.
 */
public class PercentRelativeLayout extends RelativeLayout {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child.getLayoutParams() instanceof LayoutParams)) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            PercentLayoutInfo info = params.percentLayoutInfo;
            if (info.widthPercent >= 0 && width > 0) {
                params.width = Math.round(width * info.widthPercent);
            }
            if (info.heightPercent >= 0 && height > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                params.height = Math.round(height * info.heightPercent);
            }
            if (info.aspectRatio > 0) {
                if (params.width > 0) {
                    params.height = Math.round(params.width / info.aspectRatio);
                } else if (params.height > 0) {
                    params.width = Math.round(params.height * info.aspectRatio);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class PercentLayoutInfo {
        /** Fractions of the parent's size; negative when not set. */
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        /** Width divided by height; 0 when not set. */
        public float aspectRatio;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        public final PercentLayoutInfo percentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            if (attrs != null) {
                percentLayoutInfo.widthPercent = fraction(attrs.getAttributeValue(APP_NS, "layout_widthPercent"));
                percentLayoutInfo.heightPercent = fraction(attrs.getAttributeValue(APP_NS, "layout_heightPercent"));
                float ratio = fraction(attrs.getAttributeValue(APP_NS, "layout_aspectRatio"));
                percentLayoutInfo.aspectRatio = ratio > 0 ? ratio : 0f;
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /** "50%" gives 0.5; a plain number is taken as it is; absent or malformed gives -1. */
        private static float fraction(String value) {
            if (value == null) {
                return -1f;
            }
            try {
                return value.endsWith("%") ? Float.parseFloat(value.substring(0, value.length() - 1)) / 100f : Float.parseFloat(value);
            } catch (NumberFormatException e) {
                return -1f;
            }
        }
    }
}
