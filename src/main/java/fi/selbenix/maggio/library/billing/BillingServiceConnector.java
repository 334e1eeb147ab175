/*
 * Wraps the in-app billing service so that calls only reach it while a binding is live. The
 * constructor builds a ServiceConnection that stores the typed service interface on connect,
 * clears it on disconnect, and tells the caller's listener once it is usable. The expected order
 * is bind(), then operations after the listener fires, then unbind(). Each operation hands the
 * stored service to a static helper in the operations package and passes the caller's result
 * callback through unchanged.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.ConsumePurchase;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;

import java.util.ArrayList;

/**
 * IBillingService wrapper class that takes care of connecting to the service and making sure it
 * doesn't attempt to run any operations when it's not actually bound.
 */
public class BillingServiceConnector {
    public static final int API_VERSION = 3;

    public static final int REQUEST_INAPP_BILLING_PURCHASE = 5124;

    public static final String DIST_KEY_SINGLES = "singles";
    public static final String DIST_KEY_SUBSCRIPTIONS = "subscriptions";

    public static final String TYPE_SUBS = "subs";
    public static final String TYPE_INAPP = "inapp";

    /**
     * Maps a purchase type to its dist key: "subs" gives "subscriptions", "inapp" gives "singles",
     * and any other string logs a warning and returns null, so callers must handle null. A null
     * type throws NullPointerException, because switching on a null String does.
     */
    public static String getDistKeyForType(String type) {
        switch (type) {
            case TYPE_SUBS:
                return DIST_KEY_SUBSCRIPTIONS;

            case TYPE_INAPP:
                return DIST_KEY_SINGLES;

            default:
                Log.warn("Unknown type: " + type);
                return null;
        }
    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is what
     * every operation's null check relies on.
     */
    private IInAppBillingService mBillingService;
    private ServiceConnection mServiceConnection;

    public BillingServiceConnector(final ServiceConnectionListener serviceConnectionListener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The field is set before the listener runs, so any operation the listener starts
                // finds the service already bound.
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                serviceConnectionListener.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // The listener is not told about a disconnect. While the binding is still held,
                // Android calls onServiceConnected again when the service comes back, which
                // refills the field and fires the listener once more.
                mBillingService = null;
            }
        };
    }

    public void bind(Context context) {
        // Setting the package makes the intent explicit; newer Android versions reject bindService
        // with an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // BIND_AUTO_CREATE starts the service if needed and keeps it alive while this binding
        // exists; the connection result arrives later through mServiceConnection.
        context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void consumePurchase(
            Context context,
            String purchaseToken,
            ConsumePurchase.Result consumePurchaseResult) {
        // Every operation that needs the service guards like this. When unbound it logs and
        // returns; only the dist restore, the purchase start and the product update then report
        // their failure.
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            return;
        }

        ConsumePurchase.consumePurchase(mBillingService, context, purchaseToken, consumePurchaseResult);
    }

    public void fetchAllPurchases(Context context, FetchAllPurchasesResult fetchAllPurchasesResult) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            return;
        }

        // Only the package name is passed on, not the context.
        FetchAllPurchases.fetchAllPurchases(mBillingService, context.getPackageName(), fetchAllPurchasesResult);
    }

    /**
     * Needs no bound service: it only reads the activity result code and the returned intent, so
     * it works even after a disconnect.
     */
    public void processPurchaseForDist(int activityResult, Intent data, DistProcessPurchaseResult result) {
        ProcessPurchase.processPurchaseForDist(activityResult, data, result);
    }

    public void restorePurchasesForDist(Context context, RestorePurchases.RestorePurchasesResult result) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            result.restoreFailed();
            return;
        }

        RestorePurchases.restorePurchasesForDist(mBillingService, context.getPackageName(), result);
    }

    public void startPurchase(
            Activity activity,
            String type,
            String productId,
            StartPurchase.StartPurchaseResult result) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            result.startPurchaseFailed();
            return;
        }

        StartPurchase.startPurchase(mBillingService, activity, type, productId, result);
    }

    /**
     * Android throws IllegalArgumentException if this connection is not currently bound, so call
     * this only after bind() and only once per bind.
     */
    public void unbind(Context context) {
        context.unbindService(mServiceConnection);
    }

    public void updateProductDetails(
            Context context,
            String type,
            ArrayList<String> skus,
            ProductDetails.UpdateProductsResult result) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            result.productUpdateFailed();
            return;
        }

        ProductDetails.updateProductDetails(mBillingService, context, type, skus, result);
    }

    public void updateSingleProductDetails(
            Context context,
            final String type,
            String productId,
            final ProductDetails.UpdateProductsResult result) {
        if (mBillingService == null) {
            Log.warn("Billing service not active.");
            return;
        }

        ProductDetails.updateSingleProductDetails(mBillingService, context, type, productId, result);
    }

    /**
     * Called on every connect, including reconnects after a disconnect, so implementations may run
     * more than once.
     */
    public interface ServiceConnectionListener {
        void onServiceConnected();
    }
}
