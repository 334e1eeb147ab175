package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.SerializedName;

/**
 * The config's settings_view: extra groups shown on the settings page.
 */
public class SettingsViewConfiguration {
    @SerializedName("extra_groups")
    private SettingsViewGroup[] extraGroups;

    public SettingsViewGroup[] getExtraGroups() {
        return extraGroups;
    }
}
