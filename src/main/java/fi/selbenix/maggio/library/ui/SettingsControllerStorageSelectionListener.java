/*
 * Selection listener for the storage location toggle. It turns index 0 into StorageOption.INTERNAL
 * and index 1 into StorageOption.EXTERNAL, and asks the settings interactor to apply that choice
 * to the profile.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.StorageOption;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

public final class SettingsControllerStorageSelectionListener
        implements MultiToggle.SelectionListener {

    public final SettingsPageInteractor interactor;
    public final UserProfile profile;
    public final SettingsPageFragment.CancelCallback callback;

    @Override
    public final void onSelectionChanged(int index) {
        // Indexes other than 0 and 1 fall through both branches and change nothing. The cancel
        // callback is passed through unchanged, so the interactor decides whether and when it
        // fires.
        if (index == 0) {
            interactor.setStorageLocation(profile,
                    StorageOption.INTERNAL,
                    callback);
        } else if (index == 1) {
            interactor.setStorageLocation(profile,
                    StorageOption.EXTERNAL,
                    callback);
        }
    }

    public SettingsControllerStorageSelectionListener(SettingsPageInteractor interactor,
                                               UserProfile profile,
                                               SettingsPageFragment.CancelCallback callback) {
        this.interactor = interactor;
        this.profile = profile;
        this.callback = callback;
    }
}
