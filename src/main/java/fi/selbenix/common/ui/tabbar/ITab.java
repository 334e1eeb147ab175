package fi.selbenix.common.ui.tabbar;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * One tab of a {@link TabBarController}.
 */
public interface ITab {

    /**
     * What the tab bar shows for the tab.
     */
    final class LocalInfo {
        @NonNull
        public final String name;
        @Nullable
        public final Drawable icon;

        public LocalInfo(@NonNull String name, @Nullable Drawable icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * Identifies a tab that stands for content defined elsewhere (for example in app config).
     */
    final class IdentifierInfo {
        @NonNull
        public final String identifier;

        public IdentifierInfo(@NonNull String identifier) {
            this.identifier = identifier;
        }
    }

    @NonNull
    Fragment fragment();

    /**
     * The menu item id of the tab in the bar.
     */
    int getId();

    @NonNull
    LocalInfo getLocalInfo();

    @Nullable
    IdentifierInfo getIdentifierInfo();
}
