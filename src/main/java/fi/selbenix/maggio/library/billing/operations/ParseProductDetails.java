/*
 * Turns a billing-service product-details Bundle into InAppBillingProduct objects. On any failure
 * it returns null rather than a partial list.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.Bundle;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseProductDetails {
    public static ArrayList<InAppBillingProduct> parseProductResult(Bundle response) {
        int responseCode = response.getInt("RESPONSE_CODE", -1);
        // Any code other than 0 is a failure, including the -1 default used when the key is
        // absent.
        if (responseCode != 0) {
            return null;
        }

        ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return null;
        }

        ArrayList<InAppBillingProduct> resultArray = new ArrayList<>();

        try {
            // One malformed entry discards the whole result. An empty DETAILS_LIST yields an empty
            // list, not null.
            for(String productDetails : detailsList) {
                JSONObject jsonProduct = new JSONObject(productDetails);
                resultArray.add(new InAppBillingProduct(jsonProduct));
            }
        }
        catch (JSONException e) {
            Log.error(e);
            return null;
        }

        return resultArray;
    }
}
