/*
 * Loads every one-time ("inapp") and subscription ("subs") purchase from the billing service off
 * the main thread and hands them to a FetchAllPurchasesResult. The public function runs an
 * AsyncTask whose worker calls fetchPurchases once per type, and the callback fires in
 * onPostExecute. Both lists must load, or fetchFailed is called; an exception anywhere in the
 * worker also ends in fetchFailed.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

@SuppressLint("StaticFieldLeak")
fun fetchAllPurchases(
    billingService: IInAppBillingService,
    packageName: String,
    fetchAllPurchasesResult: FetchAllPurchasesResult
) {
    object : AsyncTask<Void, Void, InAppPurchaseDescriptions?>() {

        public override fun doInBackground(vararg params: Void?): InAppPurchaseDescriptions? {
            try {
                val gson = Gson()
                val otps = fetchPurchases(gson, billingService, packageName, "inapp")
                val subs = fetchPurchases(gson, billingService, packageName, "subs")
                // One type failing fails the whole fetch; no partial result is delivered.
                return if (otps != null && subs != null)
                    InAppPurchaseDescriptions(otps, subs)
                else
                    null
            } catch (e: Exception) {
                Log.error(e)
            }
            return null
        }

        public override fun onPostExecute(inAppPurchases: InAppPurchaseDescriptions?) {
            if (inAppPurchases != null) {
                fetchAllPurchasesResult.fetchedSuccessfully(inAppPurchases)
            } else {
                fetchAllPurchasesResult.fetchFailed()
            }
        }
    }.execute(null)
}

private fun fetchPurchases(gson: Gson,
                           billingService: IInAppBillingService,
                           packageName: String,
                           purchasesType: String): List<InAppBillingPurchase>? {
    var ret = ArrayList<InAppBillingPurchase>()

    var continueplz: String? = null
    do {
        // A null bundle aborts this type, which the caller turns into a failure.
        var result = billingService.getPurchases(3, packageName, purchasesType, continueplz) ?: return null

        val purchasesData = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST")

        purchasesData?.forEach {
            // An entry Gson cannot parse is logged and dropped, so the returned list can be
            // shorter than the data list.
            try {
                val purchase: InAppBillingPurchase = gson.fromJson<InAppBillingPurchase>(it, InAppBillingPurchase::class.java)
                ret.add(purchase)
            } catch (exception: Exception) {
                Log.error(exception)
            }
        }
        // A continuation token means more pages follow; the loop ends when the bundle has none.
        continueplz = result.getString("INAPP_CONTINUATION_TOKEN")
    } while(continueplz != null)

    return ret
}
