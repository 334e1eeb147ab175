package fi.selbenix.maggio.library;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The activities a test starts, to be ended after it. Each test has its own Application, but the
 * holders its start fills are process-wide: a screen left running would react to the next test's
 * start as well (its news lists laying out beside the next test's, on the same CPU pool).
 */
public final class StartedActivities {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private StartedActivities() {
    }

    public static <T extends Activity> ActivityController<T> setup(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    public static void closeAll() {
        for (ActivityController<?> controller : started) {
            controller.close();
        }
        started.clear();
    }
}
