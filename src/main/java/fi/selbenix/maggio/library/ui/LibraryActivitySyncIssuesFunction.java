/*
 * Kotlin callback that forwards the edition UUID to the activity's syncIssues. A null UUID is
 * passed on as null rather than rejected, so both branches reach the same method.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LibraryActivitySyncIssuesFunction
        implements Function1<String, Unit> {
    public final LibraryActivity activity;

    @Override
    public final Unit invoke(String editionUuid) {
        if (editionUuid != null) {
            activity.syncIssues(editionUuid);
        } else {
            activity.syncIssues(null);
        }
        return null;
    }

    public LibraryActivitySyncIssuesFunction(LibraryActivity activity) {
        this.activity = activity;
    }
}
