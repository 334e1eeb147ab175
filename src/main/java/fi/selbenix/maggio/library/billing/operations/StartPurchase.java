/*
 * Requests a buy intent from the billing service in the background and then, on the main thread,
 * launches the returned purchase screen from the given activity. The StartPurchaseResult callback
 * only learns whether the screen was launched. The purchase outcome comes back through the
 * activity's result for request code 5124.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.BillingServiceConnector;

public class StartPurchase {

    public interface StartPurchaseResult {
        void purchaseStarted();
        void startPurchaseFailed();
    }

    public static void startPurchase(
            final IInAppBillingService billingService,
            final Activity activity, final String type,
            final String sku,
            final StartPurchaseResult startPurchaseResult) {

        // Read before the task starts, so the background step uses this string rather than the
        // activity.
        final String packageName = activity.getPackageName();

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... voids) {
                try {
                    Bundle buyIntentBundle = billingService.getBuyIntent(3,
                            packageName, sku, type, BillingServiceConnector.getDistKeyForType(type));
                    return buyIntentBundle;
                } catch (RemoteException e) {
                    Log.error(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bundle buyIntentBundle) {
                if (buyIntentBundle != null) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // A bundle without BUY_INTENT counts as a failure, just like a null bundle.
                    if (pendingIntent == null) {
                        Log.error("Pending intent not received.");
                        startPurchaseResult.startPurchaseFailed();
                        return;
                    }

                    try {
                        IntentSender intentSender = pendingIntent.getIntentSender();
                        // Request code 5124 identifies this launch in the activity's
                        // onActivityResult. The empty Intent and zero flags add nothing to the
                        // sender's own intent.
                        activity.startIntentSenderForResult(intentSender, 5124, new Intent(), 0, 0, 0);
                        // Reported only after the launch call returns without a
                        // SendIntentException.
                        startPurchaseResult.purchaseStarted();
                    } catch (IntentSender.SendIntentException e) {
                        Log.error(e);
                        startPurchaseResult.startPurchaseFailed();
                    }
                } else {
                    startPurchaseResult.startPurchaseFailed();
                }
            }
        }.execute((Void)null);
    }
}
