/*
 * Reads the main app logo and a tab-bar logo from the shared asset pack once, at construction, and
 * keeps both for the getters. Without an asset pack both logos stay null.
 */
package fi.selbenix.maggio.library.ui.libraryswiper;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;

/* Loads the app logo images from the asset pack, if one is available. */
public final class AppLogoProvider {

    @Nullable
    private Drawable appLogoDrawable;

    @Nullable
    private Drawable appLogoDrawableForMenuTabNavigator;

    public AppLogoProvider() {
        AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
        if (assetPack != null) {
            appLogoDrawable = assetPack.getDrawable("AppLogo-48h.png");
            appLogoDrawableForMenuTabNavigator = assetPack.getDrawable("TabBarAppLogo.png");
            // If the asset pack has no tab-bar logo, the main logo is used instead, so the menu
            // getter is null only when the main logo is also missing.
            if (appLogoDrawableForMenuTabNavigator == null) {
                appLogoDrawableForMenuTabNavigator = appLogoDrawable;
            }
        }
    }

    @Nullable
    public final Drawable getAppLogoDrawable() {
        return appLogoDrawable;
    }

    @Nullable
    public final Drawable getAppLogoDrawableForMenuTabNavigator() {
        return appLogoDrawableForMenuTabNavigator;
    }
}
