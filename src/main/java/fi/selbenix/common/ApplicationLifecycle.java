/*
 * Counts started activities to report app-wide foreground and background transitions. The first
 * start from zero fires onAppToForeground, and the stop that brings the count back to zero fires
 * onAppToBackground. Registration happens in the constructor, so only events after construction
 * are counted, and the other lifecycle callbacks are ignored.
 */
package fi.selbenix.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app as a whole goes to the background (no activity started) and comes back to
 * the foreground (the first activity started again).
 */
public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks {

    public interface Callbacks {
        void onAppToForeground();

        void onAppToBackground();
    }

    private final Callbacks mCallbacks;
    private int mStartedActivities = 0;

    public ApplicationLifecycle(Application application, Callbacks callbacks) {
        mCallbacks = callbacks;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
        // Only the 0→1 step fires, so moving between two activities (the new one starts, count 2,
        // then the old one stops, count 1) reports nothing.
        if (mStartedActivities == 1) {
            mCallbacks.onAppToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before registration can stop without a counted start; this guard
        // keeps the count from going negative.
        if (mStartedActivities == 0) {
            return;
        }
        mStartedActivities--;
        if (mStartedActivities == 0) {
            mCallbacks.onAppToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
