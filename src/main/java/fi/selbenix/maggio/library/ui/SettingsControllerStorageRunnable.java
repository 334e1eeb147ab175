/*
 * Background step for the data storage toggle. It resolves the SD card files directory through
 * StorageOption, then posts the toggle setup to the controller's main-thread executor with every
 * value captured at construction.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;

import java.io.File;

public final class SettingsControllerStorageRunnable implements Runnable {
    public final SettingsPageFragment.Controller controller;
    public final Context context;
    public final View view;
    public final LocaleContext localeContext;
    public final SettingsPageFragment.Controller uiController;
    public final UserProfile profile;
    public final SettingsPageInteractor interactor;

    @Override
    public final void run() {
        // Resolve the SD card directory here, then update the UI on the main thread
        File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
        // controller supplies the executor and the setup method, while uiController is only passed
        // through as an argument, so the two fields can hold different Controller instances. The
        // lambda captures sdCardFilesDir, so the main-thread setup sees exactly the value resolved
        // on this thread.
        controller.mMainThreadExecutor.execute(() -> controller.configureDataStorageToggleOnMainThread(
                sdCardFilesDir,
                view,
                localeContext,
                uiController,
                profile,
                interactor,
                context));
    }

    public SettingsControllerStorageRunnable(SettingsPageFragment.Controller controller, Context context, View view, LocaleContext localeContext, SettingsPageFragment.Controller uiController, UserProfile profile, SettingsPageInteractor interactor) {
        this.controller = controller;
        this.context = context;
        this.view = view;
        this.localeContext = localeContext;
        this.uiController = uiController;
        this.profile = profile;
        this.interactor = interactor;
    }
}
