package fi.selbenix.maggio.library.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Runs LibraryActivity's delayed messages on the main thread: MSG_OPEN_ISSUE opens the issue in
 * msg.obj. The activity is held weakly, so a pending message does not keep it alive.
 */
public class LibraryActivityHandler extends Handler {
    private final WeakReference<LibraryActivity> mActivity;

    public LibraryActivityHandler(@NonNull LibraryActivity activity) {
        super(Looper.getMainLooper());
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        final LibraryActivity activity = mActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (msg.what == LibraryActivityMessages.MSG_OPEN_ISSUE.getValue() && msg.obj instanceof CatalogEntry) {
            activity.openIssue((CatalogEntry) msg.obj);
        } else {
            super.handleMessage(msg);
        }
    }
}
