/*
 * Kotlin two-argument callback that forwards the in-app purchase descriptions and the accompanying
 * flag, unchanged, to the activity's notifySubscriptionRestoreResult.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LibraryActivityPurchaseDescriptionsFunction
        implements Function2<InAppPurchaseDescriptions, Boolean, Unit> {
    public final LibraryActivity activity;

    @Override
    public final Unit invoke(InAppPurchaseDescriptions descriptions, Boolean flag) {
        activity.notifySubscriptionRestoreResult(descriptions, flag);
        return null;
    }

    public LibraryActivityPurchaseDescriptionsFunction(LibraryActivity activity) {
        this.activity = activity;
    }
}
