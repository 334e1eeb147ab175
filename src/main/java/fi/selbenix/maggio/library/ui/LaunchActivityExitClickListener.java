/*
 * Click listener that ends the process with exit status 0 whichever dialog button or item is
 * clicked, because the which argument is ignored.
 */
package fi.selbenix.maggio.library.ui;

import android.content.DialogInterface;

public final class LaunchActivityExitClickListener
        implements DialogInterface.OnClickListener {
    public static final LaunchActivityExitClickListener INSTANCE = new LaunchActivityExitClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }

    public LaunchActivityExitClickListener() {
    }
}
