package fi.selbenix.maggio.library.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin callback that forwards the outcome of an external login to the launch activity.
 */
public final class LaunchActivityResultFunction
        implements Function1<Boolean, Unit> {
    public final LaunchActivity activity;

    @Override
    public final Unit invoke(Boolean result) {
        activity.handleExternalLogin(result);
        return null;
    }

    public LaunchActivityResultFunction(LaunchActivity activity) {
        this.activity = activity;
    }
}
