/*
 * Fetches product details from the billing service off the main thread and reports them through an
 * UpdateProductsResult callback. The request runs in an AsyncTask's background step. onPostExecute
 * then parses the Bundle with ParseProductDetails, reorders the products to match the requested
 * identifiers and calls exactly one of productsUpdated or productUpdateFailed.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;

public class ProductDetails {
    public interface UpdateProductsResult {
        void productsUpdated(ArrayList<InAppBillingProduct> products);
        void productUpdateFailed();
    }

    /**
     * Because this uses AsyncTask.execute, call it from the main thread; the callback also runs
     * there.
     */
    public static void updateProductDetails(final IInAppBillingService billingService,
                                            final Context context, final String type,
                                            final ArrayList<String> productIdentifiers,
                                            final UpdateProductsResult updateProductsResult) {
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productIdentifiers);

        Log.debug("Updating products:");
        for (String s : productIdentifiers) {
            Log.debug(s);
        }

        final AsyncTask<Void, Void, Bundle> productDetailsSdk = new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... voids) {
                Bundle skuDetails = null;
                try {
                    String packageName = context.getPackageName();
                    // A RemoteException leaves skuDetails null, which onPostExecute reports as
                    // productUpdateFailed.
                    skuDetails = billingService.getSkuDetails(3, packageName, type, querySkus);
                } catch (RemoteException e) {
                    Log.error(e);
                }
                return skuDetails;
            }

            @Override
            protected void onPostExecute(Bundle skuDetails) {
                if (skuDetails != null) {
                    ArrayList<InAppBillingProduct> products = ParseProductDetails.parseProductResult(skuDetails);
                    if (products != null) {
                        // The products are reordered before being handed over, so the list follows
                        // the caller's identifier order.
                        products = sortProducts(productIdentifiers, products);
                        updateProductsResult.productsUpdated(products);
                    }
                    else {
                        updateProductsResult.productUpdateFailed();
                    }
                }
                else {
                    updateProductsResult.productUpdateFailed();
                }
            }
        };
        productDetailsSdk.execute((Void)null);
    }

    /**
     * Wraps the one identifier in a list so it uses the multi-product path and callbacks.
     */
    public static void updateSingleProductDetails(IInAppBillingService billingService, Context context, String type, String productIdentifier, UpdateProductsResult updateProductsResult) {
        ArrayList<String> productIdentifiers = new ArrayList<>();
        productIdentifiers.add(productIdentifier);
        updateProductDetails(billingService, context, type, productIdentifiers, updateProductsResult);
    }

    /**
     * Builds the result in identifier order, taking the first product whose identifier matches.
     * Products that were not requested are dropped, and identifiers with no match are skipped. For
     * example, identifiers [b, a, c] with products [a, b] give [b, a]. A duplicated identifier
     * adds the same product twice.
     */
    private static ArrayList<InAppBillingProduct> sortProducts(ArrayList<String> productIdentifiers, ArrayList<InAppBillingProduct> products) {
        ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();
        for (String productIdentifier : productIdentifiers) {
            for (InAppBillingProduct product : products) {
                if (productIdentifier.equals(product.identifier)) {
                    sortedProducts.add(product);
                    break;
                }
            }
        }
        return sortedProducts;
    }
}
