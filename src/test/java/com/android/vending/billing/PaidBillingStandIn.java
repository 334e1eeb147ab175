// Test-only billing stand-in set to "paid": it owns the purchases it is given and hands out a buy
// intent, so the app's purchase path can be followed past the store.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Adds owned purchases and a working buy intent to InAppBillingStandIn; the product list goes
 * straight to the superclass constructor.
 */
public class PaidBillingStandIn extends InAppBillingStandIn {
    private final Context context;
    /**
     * Purchases handed to own, kept in the order added; getPurchases filters them by type on each
     * call.
     */
    private final List<JSONObject> owned = new ArrayList<>();

    public PaidBillingStandIn(Context context, List<JSONObject> products) {
        super(products);
        this.context = context;
    }

    /**
     * No duplicate check: owning the same purchase twice lists it twice.
     */
    public void own(JSONObject purchase) {
        owned.add(purchase);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = response(RESULT_OK);
        // The buy intent is an activity PendingIntent with action "buy", aimed at the calling
        // package; FLAG_IMMUTABLE stops whoever sends it from changing the intent.
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("buy").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject purchase : owned) {
            // A purchase counts as a subscription exactly when it has an "autoRenewing" key: for
            // type "subs" only those are listed, and for "inapp" or any other type only those
            // without it.
            if (purchase.has("autoRenewing") == type.equals("subs")) {
                data.add(purchase.toString());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }
}
