/*
 * Shows a long toast once a subscription restore finishes, choosing the error or the success
 * string from the failed flag. Nothing is shown while the automatic restorer reports an automatic
 * paywall restore, or when the activity is finishing. The text comes from the LocaleContextHolder
 * locale context, not from the activity's own resources.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

/**
 * Tells the user how a subscription restore the user asked for went. Restores the app runs by
 * itself (AutomaticIapRestorer) stay silent.
 */
public class SubscriptionRestoreUiNotifier {
    private final Activity mActivity;
    private final AutomaticIapRestorer mAutomaticIapRestorer;

    public SubscriptionRestoreUiNotifier(@NonNull Activity activity, @NonNull AutomaticIapRestorer automaticIapRestorer) {
        mActivity = activity;
        mAutomaticIapRestorer = automaticIapRestorer;
    }

    /**
     * failed is a boxed Boolean: only TRUE picks the error message, and both FALSE and null are
     * treated as success.
     */
    public void notifyUserIfNeeded(@Nullable InAppPurchaseDescriptions descriptions, Boolean failed) {
        // The isFinishing check keeps a toast from being raised for an activity that is already on
        // its way out.
        if (mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically() || mActivity.isFinishing()) {
            return;
        }
        final int message = Boolean.TRUE.equals(failed) ? R.string.ui_detail_error_restore : R.string.ui_restore_successful;
        Toast.makeText(mActivity, LocaleContextHolder.INSTANCE.getLocaleContext().getString(message), Toast.LENGTH_LONG).show();
    }
}
