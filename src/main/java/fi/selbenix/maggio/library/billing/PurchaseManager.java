/*
 * Wraps a billing service connection for one screen's products. The constructor binds the
 * connector, and once the connector calls back, the manager requests details for the single and
 * bundle ids as "inapp" and the subscription ids as "subs", then notifies an optional Listener.
 * The public actions (purchase, result processing, the two restore routes and consuming) forward
 * to the connector with the activity given at construction and turn its callbacks into Events
 * calls. dispose unbinds the connector.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseManager {

    /**
     * Used for every connector call; dispose takes its own activity argument instead.
     */
    private final Activity mActivity;
    private final BillingServiceConnector mBillingServiceConnector;
    private final String mSingleProductIdentifier;
    private final String mBundleProductIdentifier;
    /**
     * Null means no subscription query; it also decides whether an empty single-product list is
     * reported.
     */
    private final String[] mSubscriptionProductIdentifiers;

    private final Events mEvents;

    public PurchaseManager(Activity activity, String singleProductIdentifier,
            @Nullable String bundleProductIdentifier,
            @Nullable String[] subscriptionProductIdentifiers, Events events) {
        this(activity, singleProductIdentifier, bundleProductIdentifier,
                subscriptionProductIdentifiers, events, null);
    }

    /**
     * Product requests are not made here: they run inside the lambda, when the connector invokes
     * it after binding.
     */
    public PurchaseManager(Activity activity, String singleProductIdentifier,
            @Nullable String bundleProductIdentifier,
            @Nullable String[] subscriptionProductIdentifiers, Events events,
            @Nullable Listener listener) {
        mActivity = activity;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = subscriptionProductIdentifiers;
        mEvents = events;
        mBillingServiceConnector =
                new BillingServiceConnector(() -> {
                    // Single products are requested before subscription products, and the listener
                    // is told after both update calls have returned.
                    updateSingleProducts();
                    updateSubscriptionProducts();
                    if (listener != null) {
                        listener.onPurchaseManagerInitialized(PurchaseManager.this);
                    }
                });

        mBillingServiceConnector.bind(mActivity);
    }

    private void fetchAllPurchases(FetchAllPurchasesResult result) {
        mBillingServiceConnector.fetchAllPurchases(mActivity, result);
    }

    /**
     * Single id first, then bundle id. If both are null the list is empty, and
     * updateSingleProducts then makes no request; with no subscription ids either, it reports
     * the empty product list at once.
     */
    private ArrayList<String> getSingleIdentifiers() {
        ArrayList<String> result = new ArrayList<>();
        if (mSingleProductIdentifier != null) {
            result.add(mSingleProductIdentifier);
        }
        if (mBundleProductIdentifier != null) {
            result.add(mBundleProductIdentifier);
        }
        return result;
    }

    private void updateSingleProducts() {
        ArrayList<String> singleProductIds = getSingleIdentifiers();
        if (singleProductIds.size() > 0) {
            // Events receives onSingleProductsUpdating before the request, then either failed or
            // received from the callback.
            mEvents.onSingleProductsUpdating();
            mBillingServiceConnector.updateProductDetails(mActivity, "inapp",
                    singleProductIds,
                    new ProductDetails.UpdateProductsResult() {
                        @Override
                        public void productUpdateFailed() {

                            Log.error("Couldn't get info for product.");
                            mEvents.onSingleProductsFailed();
                        }

                        @Override
                        public void productsUpdated(ArrayList<InAppBillingProduct> products) {
                            // Flags the product whose id equals the bundle id. For ids [a, b] with
                            // bundle id b, only b is marked; a null bundle id matches nothing,
                            // because equals(null) is false.
                            for (InAppBillingProduct product : products) {
                                if (product.identifier.equals(mBundleProductIdentifier)) {
                                    product.setIsBundleProduct(true);
                                }
                            }
                            mEvents.onSingleProductsReceived(products);
                        }
                    });
        } else if (mSubscriptionProductIdentifiers == null) {
            // When there are no single ids but subscription ids exist, nothing is reported here,
            // and only the subscription events follow.
            mEvents.onSingleProductsReceived(new ArrayList<>());
        }
    }

    private void updateSubscriptionProducts() {
        if (mSubscriptionProductIdentifiers != null) {
            mEvents.onSubscriptionProductsUpdating();
            // Arrays.asList returns a fixed-size List, so it is copied into the ArrayList that the
            // connector takes.
            ArrayList<String> arrayList =
                    new ArrayList<>(Arrays.asList(mSubscriptionProductIdentifiers));
            mBillingServiceConnector.updateProductDetails(mActivity, "subs",
                    arrayList,
                    new ProductDetails.UpdateProductsResult() {
                        @Override
                        public void productUpdateFailed() {

                            Log.error("Couldn't get info for subscription products.");
                            mEvents.onSubscriptionProductsFailed();
                        }

                        @Override
                        public void productsUpdated(ArrayList<InAppBillingProduct> products) {
                            mEvents.onSubscriptionProducts(products);
                        }
                    });
        }
    }

    public boolean processActivityResult(int requestCode, Intent data) {
        // Any request code other than 5124 returns false so the caller can handle it; for 5124 the
        // method returns true whatever the outcome.
        boolean wasCallbackFromPurchase = requestCode == 5124;
        if (!wasCallbackFromPurchase) {
            return false;
        }

        // The precheck result picks the event. CANCELED and any value not listed report at once,
        // while OK and ITEM_ALREADY_OWNED wait for a fetch of all purchases.
        switch (ProcessPurchase.preCheckPurchaseResult(data)) {
            case CANCELED: {
                mEvents.onPurchaseCanceled();
                return true;
            }

            case OK:
            case ITEM_ALREADY_OWNED: {
                // An already owned item is handled like a completed purchase.

                fetchAllPurchases(new FetchAllPurchasesResult() {
                    @Override
                    public void fetchFailed() {
                        mEvents.onPurchaseFailed();
                    }

                    @Override
                    public void fetchedSuccessfully(
                            InAppPurchaseDescriptions inAppPurchaseDescriptions) {
                        // The completed event carries every purchase the fetch found, not only the
                        // new one.
                        mEvents.onPurchaseCompleted(inAppPurchaseDescriptions);
                    }
                });
                break;
            }

            default: {
                mEvents.onPurchaseFailed();
            }
        }
        return true;
    }

    public void restorePurchases() {
        // onRestoreStarted is sent first; the fetch then reports all purchases as
        // InAppPurchaseDescriptions, or reports a failure.
        mEvents.onRestoreStarted();

        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchFailed() {
                mEvents.onRestoreFailed();
            }

            @Override
            public void fetchedSuccessfully(
                    InAppPurchaseDescriptions inAppPurchaseDescriptions) {
                mEvents.onRestoreCompleted(inAppPurchaseDescriptions);
            }
        });
    }

    /**
     * The second restore route: the connector's restorePurchasesForDist reports a single details
     * string instead of purchase descriptions.
     */
    public void restoreForDist() {
        mEvents.onDistRestoreStarted();
        mBillingServiceConnector.restorePurchasesForDist(mActivity,
                new RestorePurchases.RestorePurchasesResult() {
                    @Override
                    public void restoreFailed() {
                        mEvents.onDistRestoreFailed();
                    }

                    @Override
                    public void restoredSuccessfully(@NonNull String purchaseDetails) {
                        mEvents.onDistRestore(purchaseDetails);
                    }
                });
    }

    public void purchase(final InAppBillingProduct product) {
        // Sent before the connector is asked, so it precedes the start failure as well; the
        // product's type and identifier select what is bought.
        mEvents.onStartPurchase(product);
        mBillingServiceConnector.startPurchase(mActivity, product.type, product.identifier,
                new StartPurchase.StartPurchaseResult() {
                    @Override
                    public void purchaseStarted() {

                        Log.debug(product.identifier);
                        mEvents.onPurchaseStarted();
                    }

                    @Override
                    public void startPurchaseFailed() {
                        Log.error("");
                        mEvents.onStartPurchaseFailed();
                    }
                });
    }

    /**
     * Handles the purchase flow's result data. Failure and success each map to one event, while a
     * canceled purchase is only logged and sends no event.
     */
    public void processPurchaseForDist(int resultCode, Intent intent) {
        mBillingServiceConnector.processPurchaseForDist(resultCode, intent,
                new DistProcessPurchaseResult() {
                    @Override
                    public void purchaseProcessingFailed() {
                        mEvents.onPurchaseProcessingFailed();
                    }

                    @Override
                    public void purchaseProcessedForDist(String purchaseDetails) {
                        mEvents.onPurchaseProcessedForDist(purchaseDetails);
                    }

                    @Override
                    public void purchaseCanceled() {
                        Log.debug("Purchase canceled.");
                    }
                });
    }

    public void consumePurchase(String purchaseKey) {
        mEvents.onConsumePurchaseStarted();

        // The method reference passes the connector's boolean outcome straight to
        // onConsumePurchaseCompleted.
        mBillingServiceConnector.consumePurchase(mActivity, purchaseKey,
                mEvents::onConsumePurchaseCompleted);
    }

    public void dispose(Activity activity) {
        // Unbinds with the activity given here rather than the stored one; ProductDetailActivity
        // passes itself, the same activity it built the manager with.
        mBillingServiceConnector.unbind(activity);
    }

    /**
     * Optional hook, called from the connection callback once both product updates have been
     * requested.
     */
    public interface Listener {

        void onPurchaseManagerInitialized(PurchaseManager purchaseManager);
    }

    /**
     * Receives the manager's outcomes; ProductDetailActivity passes its ViewModel as this
     * receiver.
     */
    public interface Events {

        void onSingleProductsUpdating();

        void onSingleProductsFailed();

        void onSingleProductsReceived(List<InAppBillingProduct> products);

        void onSubscriptionProductsUpdating();

        void onSubscriptionProducts(ArrayList<InAppBillingProduct> products);

        void onSubscriptionProductsFailed();

        void onPurchaseCanceled();

        void onPurchaseFailed();

        void onPurchaseCompleted(InAppPurchaseDescriptions inAppPurchaseDescriptions);

        void onRestoreStarted();

        void onRestoreFailed();

        void onRestoreCompleted(InAppPurchaseDescriptions inAppPurchaseDescriptions);

        void onDistRestoreStarted();

        void onDistRestoreFailed();

        void onDistRestore(String purchaseInfo);

        void onStartPurchase(InAppBillingProduct product);

        void onStartPurchaseFailed();

        void onPurchaseStarted();

        void onPurchaseProcessingFailed();

        void onPurchaseProcessedForDist(String purchaseInfo);

        void onConsumePurchaseStarted();

        void onConsumePurchaseCompleted(boolean success);
    }
}
