/*
 * Bundles the colour configuration with app UI settings and derives values from them for the
 * library screens. The button style is read from the colour configuration's solidity checks. The
 * tab indicator height is stored in dp and converted to pixels on each call using the held
 * Context.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.IntDef;

import fi.selbenix.common.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration
{
    public static final int BUTTON_STYLE_BORDER = 0;

    public static final int BUTTON_STYLE_FILL = 1;

    private final Context mContext;
    private final Resources mResources;
    private final ColorConfiguration mColorConfiguration;
    private final AppUiConfiguration mAppUiConfiguration;

    public UiConfiguration(Context context, ColorConfiguration colorConfiguration, AppUiConfiguration appUiConfiguration)
    {
        mContext = context;
        mResources = context.getResources();
        mColorConfiguration = colorConfiguration;
        mAppUiConfiguration = appUiConfiguration;
    }

    public AppUiConfiguration getAppUiConfiguration()
    {
        return mAppUiConfiguration;
    }

    @ButtonsStyle
    public int getButtonStyle(boolean special)
    {
        // A transparent background colour means BORDER and anything else means FILL. For example,
        // a special button whose purchase background is transparent gets BUTTON_STYLE_BORDER.
        return special
            ? (mColorConfiguration.specialButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER)
            : (mColorConfiguration.normalButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER);
    }

    public ColorConfiguration getColorsConfiguration()
    {
        return mColorConfiguration;
    }

    public float getTabBarSelectedIndicatorHeight()
    {
        // The configured dp value is converted against the context's display on every call, so the
        // result is in pixels.
        return Helpers.convertDpToPixels(mContext, mAppUiConfiguration.getTabBarSelectedIndicatorHeightDP());
    }

    /**
     * Source-retained IntDef, so lint can check that annotated ints are one of the two
     * button-style constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
    public @interface ButtonsStyle { }
}
