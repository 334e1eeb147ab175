/*
 * Main-thread step that fills the data storage description text with the formatted free-space
 * strings for internal and external storage. SettingsControllerFreeSpaceRunnable computes those
 * strings and posts this runnable to the controller's main-thread executor.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.TextView;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContext;

public final class SettingsControllerDescriptionRunnable implements Runnable {
    public final View view;
    public final LocaleContext localeContext;
    public final String internalSpace;
    public final String externalSpace;

    @Override
    public final void run() {
        // The view must contain a data_storage_description TextView; otherwise findViewById yields
        // null and setText throws.
        TextView storageDescription = view.findViewById(R.id.data_storage_description);
        storageDescription.setText(localeContext.getString(
                R.string.ui_data_storage_description,
                internalSpace,
                externalSpace));
    }

    public SettingsControllerDescriptionRunnable(View view, LocaleContext localeContext, String internalSpace, String externalSpace) {
        this.view = view;
        this.localeContext = localeContext;
        this.internalSpace = internalSpace;
        this.externalSpace = externalSpace;
    }
}
