/*
 * Consumes a purchase token through the billing service on an AsyncTask worker thread and reports
 * to a Result whether it succeeded.
 */
package fi.selbenix.maggio.library.billing.operations

import android.content.Context
import android.os.AsyncTask

import com.android.vending.billing.IInAppBillingService

import fi.selbenix.common.Log

object ConsumePurchase {
    interface Result {
        fun onComplete(success: Boolean)
    }

    @JvmStatic
    fun consumePurchase(
        billingService: IInAppBillingService,
        context: Context,
        purchaseToken: String,
        completion: Result
    ) {
        object : AsyncTask<Void,Void, Int?>() {
            public
            override fun doInBackground(vararg params: Void?) : Int? {
                try {
                    return billingService.consumePurchase(3, context.packageName, purchaseToken)
                } catch (exception: Exception) {
                    Log.error(exception)
                }
                // Reached only after an exception, so -1 makes onPostExecute report failure.
                return -1
            }

            public override fun onPostExecute(integer: Int?) {
                // Success means exactly a 0 response; a null or any other code gives false.
                completion.onComplete(0 == integer)
            }

        }.execute(null)
    }


}
