package fi.selbenix.maggio.library.io.model;

/**
 * One extra group of the settings page (settings_view.extra_groups[]), read by Gson.
 */
public class SettingsViewGroup {
}
