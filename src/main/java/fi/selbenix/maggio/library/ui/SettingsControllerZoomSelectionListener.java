/*
 * Selection listener for the zoom toggle that stores a zoom factor in the user profile: index 0
 * gives 1.0, 1 gives 1.5 and 2 gives 2.0.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

public final class SettingsControllerZoomSelectionListener implements MultiToggle.SelectionListener {
    public final UserProfile profile;

    @Override
    public final void onSelectionChanged(int index) {

        float zoomFactor;
        if (index == 0) {
            zoomFactor = 1.0F;
        } else if (index == 1) {
            zoomFactor = 1.5F;
        } else if (index == 2) {
            zoomFactor = 2.0F;
        } else {
            // Any other index returns early, leaving the stored zoom factor unchanged.
            return;
        }
        profile.setZoomFactor(zoomFactor);
    }

    public SettingsControllerZoomSelectionListener(UserProfile profile) {
        this.profile = profile;
    }
}
