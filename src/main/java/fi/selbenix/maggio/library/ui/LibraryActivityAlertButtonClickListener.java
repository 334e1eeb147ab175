/*
 * Dialog click listener that uses the clicked index to pick an entry from a parallel array of
 * alert buttons. It opens that button's action URL through CommonIntentLauncher, using the
 * activity as context.
 */
package fi.selbenix.maggio.library.ui;

import android.content.DialogInterface;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.editions.internal.model.AlertConfiguration;

public final class LibraryActivityAlertButtonClickListener
        implements DialogInterface.OnClickListener {

    public final LibraryActivity activity;
    public final AlertConfiguration.Button[] buttons;

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // The index must be a valid position in buttons, or the array access throws. A button
        // whose action URL is null does nothing here.
        String actionUrl = buttons[index].actionUrl;
        if (actionUrl != null) {
            CommonIntentLauncher.openUrl(actionUrl, activity);
        }
    }

    public LibraryActivityAlertButtonClickListener(LibraryActivity activity,
                                            AlertConfiguration.Button[] buttons) {
        this.activity = activity;
        this.buttons = buttons;
    }
}
