package fi.selbenix.maggio.library.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import fi.selbenix.maggio.library.io.model.SettingsViewGroup;

/**
 * Adds the config's extra settings groups to the settings page, from insertAt on, and returns
 * their views. A group carries no controls of its own yet, so none adds a view.
 */
public final class SettingsExtraGroupsConfigurator {
    private SettingsExtraGroupsConfigurator() {
    }

    @NonNull
    public static List<View> configureExtraGroups(@NonNull SettingsViewGroup[] groups, @NonNull ViewGroup container, int insertAt, @NonNull LayoutInflater inflater) {
        return new ArrayList<>();
    }
}
