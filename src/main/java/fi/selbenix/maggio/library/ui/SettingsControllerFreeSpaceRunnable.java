/*
 * Background step for the storage description. It measures free space in the app's internal files
 * directory and at the captured file, and formats both through SettingsPageFragment. It then posts
 * SettingsControllerDescriptionRunnable to the controller's main-thread executor to display them.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import fi.selbenix.editions.internal.util.LocaleContext;

import java.io.File;

public final class SettingsControllerFreeSpaceRunnable implements Runnable {
    public final SettingsPageFragment.Controller controller;
    public final Context context;
    public final File file;
    public final View view;
    public final LocaleContext localeContext;

    @Override
    public final void run() {
        // The internal value always comes from the context's files directory, while the external
        // value comes from whichever file was captured.
        String internalSpace = SettingsPageFragment.formattedFreeSpaceInGigabytes(context.getFilesDir());
        String externalSpace = SettingsPageFragment.formattedFreeSpaceInGigabytes(file);
        // Only the formatted strings cross to the main thread; the view is touched only in the
        // posted runnable.
        controller.mMainThreadExecutor.execute(new SettingsControllerDescriptionRunnable(view,
                localeContext,
                internalSpace,
                externalSpace));
    }

    public SettingsControllerFreeSpaceRunnable(SettingsPageFragment.Controller controller, Context context, File file, View view, LocaleContext localeContext) {
        this.controller = controller;
        this.context = context;
        this.file = file;
        this.view = view;
        this.localeContext = localeContext;
    }
}
