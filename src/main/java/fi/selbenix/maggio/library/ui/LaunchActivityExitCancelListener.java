/*
 * Cancel listener for a dialog that ends the whole process with exit status 0 as soon as the
 * dialog is cancelled.
 */
package fi.selbenix.maggio.library.ui;

import android.content.DialogInterface;

public final class LaunchActivityExitCancelListener
        implements DialogInterface.OnCancelListener {
    public static final LaunchActivityExitCancelListener INSTANCE = new LaunchActivityExitCancelListener();

    @Override
    public final void onCancel(DialogInterface dialog) {
        System.exit(0);
    }

    public LaunchActivityExitCancelListener() {
    }
}
