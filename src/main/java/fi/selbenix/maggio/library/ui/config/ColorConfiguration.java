/*
 * Maps the app's colour settings onto the colour roles the library UI asks for, and builds the
 * drawables and styles that use them. Most getters read straight from the AppColorConfiguration,
 * while a few return fixed colours. Buttons are styled in three steps: the normal or special entry
 * point picks a text colour and a button colour, the public setButtonStyle turns the button colour
 * into a rounded background, and the static helper applies the result to the Button. The two
 * solidity checks at the end decide which button style UiConfiguration reports.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import fi.kymensanomat.android.R;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {
    /**
     * Used only to read dimension values and the back-arrow drawable; every colour comes from the
     * app colour configuration.
     */
    private final Resources mResources;
    private AppColorConfiguration mAppColorConfiguration;

    public ColorConfiguration(Resources resources, AppColorConfiguration appColorConfiguration) {
        mResources = resources;
        mAppColorConfiguration = appColorConfiguration;
    }

    /**
     * The library tint also colours the action bar's back arrow and title in setActionBarStyle.
     */
    public int getColorAccent() {
        return mAppColorConfiguration.getLibraryTintColor();
    }

    /**
     * Returns the same colour as getColorTabBarBackground, so the primary colour always matches
     * the tab bar background.
     */
    public int getColorPrimary() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public int getColorPrimaryDark() {
        return Color.BLACK;
    }

    public int getColorTabBarBackground() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    public int getColorTabBarIndicator() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public int getColorTabBarNonSelectedTitles() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    public int getColorTabBarSelectedTitle() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    /**
     * Returns 0, which is the int value of Color.TRANSPARENT.
     */
    public int getLatestIssueBackground() {
        return 0;
    }

    public int getLatestIssuesNewsTitleColor() {
        return mAppColorConfiguration.getNewsTitleColor();
    }

    public int getLibraryBackgroundColor() {
        return mAppColorConfiguration.getLibraryBackgroundColor();
    }

    /**
     * Picks a drawable from the number of configured colours. With two or more, for example
     * {white, grey}, it draws a top-to-bottom gradient with the card corner radius. With exactly
     * one colour it returns a flat, unrounded ColorDrawable. An empty array gives a transparent
     * drawable.
     */
    public Drawable getMainLatestIssuesBackground() {
        int[] gradientColorsArray = mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();
        if (gradientColorsArray.length > 1) {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorsArray);
            gradientDrawable.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
            return gradientDrawable;
        }

        // The single-colour case gets no corner radius, unlike the gradient above.
        if (gradientColorsArray.length > 0)
            return new ColorDrawable(gradientColorsArray[0]);
        else
            return new ColorDrawable(Color.TRANSPARENT);
    }

    public int getMainLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public int getMainLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    public Drawable getSecondaryLatestIssuesBackground() {
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor());
    }

    public int getSecondaryLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public int getSecondaryLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    public int getSecondaryLatestIssuesTitleColor() {
        return mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    public int getSelectionViewBackgroundColor() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public int getSpreadSelectionFrameColor() {
        return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    /**
     * A transparent primary background counts as not solid, so UiConfiguration.getButtonStyle
     * reports BUTTON_STYLE_BORDER for normal buttons.
     */
    public boolean normalButtonIsSolid() {
        return mAppColorConfiguration.getPrimaryButtonBackgroundColor() != Color.TRANSPARENT;
    }

    /**
     * The stroke width is cast to int, which truncates fractional pixels: 2.6 becomes 2. A width
     * of 0 draws no outline.
     */
    private static Drawable createButtonBackground(float cornerRadius, int color, float strokeWidth, int strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke((int) strokeWidth, strokeColor);
        return gradientDrawable;
    }

    /**
     * Wraps the title the action bar holds at call time in a span covering its whole length, so a
     * title set later will not pick up the accent colour.
     */
    public void setActionBarStyle(ActionBar actionBar) {
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground()));

        // Tinted with SRC_ATOP, so the icon keeps its shape but takes the accent colour in place
        // of its own.
        Drawable backIcon = mResources.getDrawable(R.drawable.ic_arrow_back_black_24dp);
        if (backIcon != null) {
            backIcon.setColorFilter(getColorAccent(), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(backIcon);
        }
        int newTitleColor = getColorAccent();
        Spannable newTitle = new SpannableString(actionBar.getTitle());
        newTitle.setSpan(new ForegroundColorSpan(newTitleColor), 0, newTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(newTitle);
    }

    public void setButtonSpecialStyle(Button button, int style) {
        setButtonStyle(button, style, true);
    }

    public void setButtonStyleNormal(Button button, int style) {
        setButtonStyle(button, style, false);
    }

    /**
     * Text colour depends only on isSpecial. The button colour depends on both flags: border
     * styles use the tint colour for the outline, and fill styles use the background colour. For
     * example, a special button with the border style gets the purchase text colour and the
     * purchase tint.
     */
    private void setButtonStyle(Button button, int style, boolean isSpecial) {
        setButtonStyle(button, style,
            isSpecial
                ? mAppColorConfiguration.getPurchaseButtonTextColor()
                : mAppColorConfiguration.getPrimaryButtonTextColor(),
            style == UiConfiguration.BUTTON_STYLE_BORDER
                ? isSpecial
                    ? mAppColorConfiguration.getPurchaseButtonTintColor()
                    : mAppColorConfiguration.getPrimaryButtonTintColor()
                : isSpecial
                    ? mAppColorConfiguration.getPurchaseButtonBackgroundColor()
                    : mAppColorConfiguration.getPrimaryButtonBackgroundColor());
    }

    /**
     * Only BUTTON_STYLE_BORDER gives a transparent fill with a stroke in buttonColor at the
     * configured stroke width. Any other value gives a solid fill in buttonColor with a zero-width
     * transparent stroke.
     */
    public void setButtonStyle(Button button, int style, int textColor, int buttonColor) {
        boolean isBorder = style == UiConfiguration.BUTTON_STYLE_BORDER;
        Drawable buttonDrawable = createButtonBackground(mResources.getDimension(R.dimen.m_button_corner_radius),
                isBorder ? Color.TRANSPARENT : buttonColor,
                isBorder ? mResources.getDimension(R.dimen.m_button_stroke_width) : 0,
                isBorder ? buttonColor : Color.TRANSPARENT);
        setButtonStyle(button, buttonDrawable, textColor);

        // Clearing the state list animator removes any press-state animation the button theme
        // would otherwise run.
        button.setStateListAnimator(null);
    }

    /**
     * A null transformation method shows the text exactly as given, so a theme transform such as
     * all caps is not applied.
     */
    private static void setButtonStyle(Button button, Drawable drawable, int textColor) {
        button.setBackground(drawable);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT);
        button.setTransformationMethod(null);
    }

    public boolean specialButtonIsSolid() {
        return mAppColorConfiguration.getPurchaseButtonBackgroundColor() != Color.TRANSPARENT;
    }
}
