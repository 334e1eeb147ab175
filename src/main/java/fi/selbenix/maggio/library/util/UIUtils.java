/*
 * View helpers that scroll a RecyclerView back to its first item and read the theme's action bar
 * height.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.RecyclerView;

public class UIUtils {
    private UIUtils() {
    }

    public static void scrollRecyclerViewToTop(RecyclerView recyclerView) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * The theme's action bar height in pixels, 0 when the theme sets none.
     */
    public static int actionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // The attribute holds a complex dimension, so it is converted to pixels with the
            // display's metrics.
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
