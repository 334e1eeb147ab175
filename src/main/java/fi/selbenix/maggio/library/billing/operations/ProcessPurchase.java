package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.content.Intent;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.BillingServiceConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the result Intent of the purchase flow (request code 5124).
 */
public class ProcessPurchase {
    /**
     * The flow's RESPONSE_CODE as a PurchasePreCheckResult. No Intent is FAILED; an Intent without
     * the code counts as OK, since the store may leave it out on success.
     */
    public static PurchasePreCheckResult preCheckPurchaseResult(Intent data) {
        if (data == null) {
            return PurchasePreCheckResult.FAILED;
        }
        Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
        if (code == null) {
            return PurchasePreCheckResult.OK;
        }
        if (code instanceof Number) {
            return PurchasePreCheckResult.Companion.fromInt(((Number) code).intValue());
        }
        return PurchasePreCheckResult.FAILED;
    }

    /**
     * Hands the purchase on in the shape restorePurchasesForDist gives: {"singles":[..],"subscriptions":[..]},
     * the purchase in the array of its type (a subscription's data carries autoRenewing).
     */
    public static void processPurchaseForDist(int resultCode, Intent data, DistProcessPurchaseResult result) {
        PurchasePreCheckResult check = preCheckPurchaseResult(data);
        if (resultCode == Activity.RESULT_CANCELED || check == PurchasePreCheckResult.CANCELED) {
            result.purchaseCanceled();
            return;
        }
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || check != PurchasePreCheckResult.OK || purchaseData == null) {
            result.purchaseProcessingFailed();
            return;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            String type = purchase.has("autoRenewing")
                    ? BillingServiceConnector.TYPE_SUBS : BillingServiceConnector.TYPE_INAPP;
            JSONObject dist = new JSONObject();
            dist.put(BillingServiceConnector.DIST_KEY_SINGLES, new JSONArray());
            dist.put(BillingServiceConnector.DIST_KEY_SUBSCRIPTIONS, new JSONArray());
            dist.getJSONArray(BillingServiceConnector.getDistKeyForType(type)).put(purchase);
            result.purchaseProcessedForDist(dist.toString());
        } catch (JSONException e) {
            Log.error(e);
            result.purchaseProcessingFailed();
        }
    }
}
