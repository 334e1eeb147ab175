/*
 * A horizontal row of TextView buttons built from titles, each given equal width. The state is the
 * selected index and the indicator colour. Every change restyles all buttons through
 * updateButtons, which gives each one a fresh GradientDrawable. The listener is called only from
 * taps.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A row of mutually exclusive buttons (a segmented control). The selected button is filled with
 * the indicator colour; the others show the colour as text. A tap on a button selects it and tells
 * the listener; setSelected does not.
 */
public class MultiToggle extends LinearLayout {
    public interface SelectionListener {
        void onSelectionChanged(int index);
    }

    @Nullable
    private SelectionListener mSelectionListener;
    private int mSelectedIndicatorColor = Color.BLACK;
    /**
     * -1 leaves every button unselected until setSelected is called or a button is tapped.
     */
    private int mSelectedIndex = -1;

    public MultiToggle(Context context) {
        this(context, null);
    }

    public MultiToggle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Calling this again replaces all buttons but keeps mSelectedIndex, so the same index stays
     * selected if it still exists. The padding is 8 dp converted to pixels for the screen density.
     */
    public void setToggleButtons(String... titles) {
        removeAllViews();
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        for (int i = 0; i < titles.length; i++) {
            // The lambda needs an effectively final copy of the loop counter, so each button keeps
            // its own index.
            final int index = i;
            final TextView button = new TextView(getContext());
            button.setText(titles[i]);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setClickable(true);
            button.setOnClickListener(v -> {
                setSelected(index);
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectionChanged(index);
                }
            });
            // A width of 0 with weight 1 splits the row evenly, whatever the title lengths.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        updateButtons();
    }

    public void setSelectionListener(@Nullable SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    public void setSelectedIndicatorColor(int color) {
        mSelectedIndicatorColor = color;
        updateButtons();
    }

    /**
     * Taking an int makes this an overload beside View.setSelected(boolean), not an override. Any
     * index is accepted, and one outside the buttons leaves none highlighted.
     */
    public void setSelected(int index) {
        mSelectedIndex = index;
        updateButtons();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    private void updateButtons() {
        // Every button gets a 1 dp outline in the indicator colour, so unselected buttons still
        // show their borders. The selected one is filled with that colour and has white text,
        // while the others are transparent with indicator-coloured text.
        final float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        for (int i = 0; i < getChildCount(); i++) {
            final TextView button = (TextView) getChildAt(i);
            final boolean selected = i == mSelectedIndex;
            final GradientDrawable background = new GradientDrawable();
            background.setColor(selected ? mSelectedIndicatorColor : Color.TRANSPARENT);
            background.setStroke((int) stroke, mSelectedIndicatorColor);
            button.setBackground(background);
            button.setTextColor(selected ? Color.WHITE : mSelectedIndicatorColor);
            // Setting the view's selected state lets state-aware drawables and views see which
            // button is chosen.
            button.setSelected(selected);
        }
    }
}
