/*
 * Collects owned one-time and subscription purchases from the billing service in a background task
 * and hands them to a RestorePurchasesResult callback as one JSON string. getPurchases walks the
 * paged results for one type. restorePurchasesForDist calls it for "inapp" and then "subs" and
 * combines both arrays.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePurchases {
    public interface RestorePurchasesResult {
        void restoredSuccessfully(String purchaseInfo);
        void restoreFailed();
    }

    /**
     * Returns null if any page comes back null, discarding pages already read. Entries that are
     * not valid JSON are logged and skipped rather than failing the whole call.
     */
    private static JSONArray getPurchases(IInAppBillingService service, String packageName, String type) throws RemoteException {
        JSONArray purchases = new JSONArray();

        String continuationToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, packageName, type, continuationToken);
            if (ownedItems == null) {
                return null;
            }

            ArrayList<String> jsonURDetails = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (jsonURDetails != null) {
                for (String responseJSON : jsonURDetails) {
                    try {
                        JSONObject json = new JSONObject(responseJSON);
                        purchases.put(json);
                    } catch (JSONException e) {
                        Log.error(e);
                    }
                }
            }

            // A missing token ends the loop; a present token requests the next page.
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while(continuationToken != null);

        return purchases;
    }

    public static void restorePurchasesForDist(final IInAppBillingService service, final String packageName, final RestorePurchasesResult result) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... unused) {
                try {
                    JSONArray singles = getPurchases(service, packageName, "inapp");
                    JSONArray subscriptions = getPurchases(service, packageName, "subs");

                    // If either type fails, the whole restore fails, even when the other type
                    // returned purchases.
                    if (singles == null || subscriptions == null) {
                        return null;
                    }
                    else  if (singles.length() > 0 || subscriptions.length() > 0) {
                        // The result has the shape {"singles":[...],"subscriptions":[...]}.
                        JSONObject dist = new JSONObject();
                        dist.put("singles", singles);
                        dist.put("subscriptions", subscriptions);
                        return dist.toString();
                    }
                    else {
                        // An empty string, not null, means the query worked but nothing is owned,
                        // so onPostExecute still reports success.
                        return "";
                    }

                } catch (Exception e) {
                    Log.error(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    result.restoreFailed();
                }
                else {
                    result.restoredSuccessfully(response);
                }
            }
        }.execute((Void)null);
    }
}
