/*
 * Kotlin no-argument callback that asks the captured LibraryActivity to show its initial views
 * from navigation and returns null as its Unit result.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LibraryActivityInitialViewsFunction
  implements  Function0<Unit> {
    public final LibraryActivity activity;

    @Override
    public final Unit invoke() {
        activity.showInitialViewsFromNavigation();
        return null;
    }

    public LibraryActivityInitialViewsFunction(LibraryActivity activity) {
        this.activity = activity;
    }
}
