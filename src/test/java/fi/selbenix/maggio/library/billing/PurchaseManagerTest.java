/*
 * Exercises PurchaseManager against billing services that Robolectric hands out when the manager
 * binds. bind registers a given InAppBillingStandIn for the billing bind intent, and products
 * supplies two product JSON objects: a one-off issue and a monthly subscription. Each test passes
 * a listener built by recorder, a dynamic proxy that appends each called method name to events and
 * keeps that call's arguments in args. The test then polls with await until the expected callback
 * has arrived, since billing work finishes off the main thread. The tests cover the unpaid store
 * flow through ViewModel, a completed purchase, result-code routing, a missing service and the
 * paywall provider's restore.
 */
package fi.selbenix.maggio.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.android.vending.billing.PaidBillingStandIn;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    /**
     * Product id of the one-off item (type "inapp"); products() and the purchase JSON in the tests
     * both use it.
     */
    static final String ISSUE = "fi.kymensanomat.issue2";
    /**
     * Product id of the subscription (type "subs"); the paywall test owns it up front so a restore
     * finds an active subscription.
     */
    static final String MONTH = "fi.kymensanomat.month";

    private Activity activity;
    /**
     * Listener method names in call order; several tests compare the whole list, so an extra or
     * repeated callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Arguments of the latest call per method name; a repeated call overwrites the earlier entry.
     */
    private final Map<String, Object[]> args = new HashMap<>();

    @Before
    public void setUp() {
        // A fully set-up activity is needed, because purchases are launched from it and the paid
        // test reads its shadow's last intent-sender request.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Both products carry the same price_amount_micros from product(), so only the formatted
     * "price" strings tell them apart, and the button titles are checked against those strings.
     */
    public static List<JSONObject> products() throws JSONException {
        return Arrays.asList(product(ISSUE, "inapp", "2,90 €"), product(MONTH, "subs", "9,90 €"));
    }

    /**
     * Builds a product in the JSON field layout given to the billing service classes, with the id
     * reused as title and an empty description.
     */
    static JSONObject product(String id, String type, String price) throws JSONException {
        return new JSONObject().put("productId", id).put("type", type).put("price", price)
                .put("price_amount_micros", 2900000).put("price_currency_code", "EUR")
                .put("title", id).put("description", "");
    }

    public static void bind(Context context, InAppBillingStandIn standIn) {
        // Robolectric answers bindService for this intent (the bind action restricted to the
        // service package) with the given binder, so the manager connects with no real billing app
        // installed; a test that skips bind gets a connection without a service.
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingStandIn.BIND_ACTION).setPackage(InAppBillingStandIn.PACKAGE),
                new ComponentName(InAppBillingStandIn.PACKAGE, "InAppBillingService"), standIn);
    }

    /** Records every call of the given listener interface by method name (first argument kept). */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
            // Object methods are answered here so that hashCode, equals or toString on the proxy,
            // for example when the listener is stored or logged, neither show up in events nor
            // return null where hashCode must yield an int.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? false : "recorder";
            }
            events.add(method.getName());
            args.put(method.getName(), a);
            // Null suits the void listener methods this proxy stands for.
            return null;
        });
    }

    /** Runs the main looper until the event arrives (billing work runs on AsyncTask threads). */
    static void await(List<String> events, String event) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about five seconds, draining the main looper each
        // round so that callbacks posted from background threads run; an event that is already
        // recorded passes without a round.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The message lists the events seen, which shows what arrived instead of the expected
        // callback.
        assertTrue(event + " not in " + events, events.contains(event));
    }

    /** The last call's argument: the first one, or the last one when the call has several. */
    private Object arg(String event) {
        // Requires that the event happened and had parameters: a missing entry or a call without
        // arguments leaves a or its array unusable, so callers read it only after await. For
        // onInitialLayout(buttons), a has length 1 and a[0] is the button list.
        Object[] a = args.get(event);
        return a[a.length - 1];
    }

    /**
     * Delegates to the static overload with this test's own events list.
     */
    private void await(String event) throws InterruptedException {
        await(events, event);
    }

    @Test
    public void unpaidStoreListsPricesButNoBuyCompletesAndRestoreFindsNothing() throws Exception {
        bind(activity, new InAppBillingStandIn(products()));
        StringProvider strings = new StringProvider(new LocaleContext(activity, Locale.US), "Issue 2", null, "Issue 2", null, StringProvider.PRODUCT_TYPE_MAGAZINE);
        // The ViewModel is the manager's listener here and reports to a recorded ViewModel.Events,
        // so the assertions see the view-level callbacks rather than PurchaseManager.Events.
        ViewModel viewModel = new ViewModel(strings, false, recorder(ViewModel.Events.class));
        // ISSUE is the single product and MONTH the only subscription id; constructing the manager
        // starts the connection and the product query with no further call.
        PurchaseManager manager = new PurchaseManager(activity, ISSUE, null, new String[]{MONTH}, viewModel);

        await("onInitialLayout");
        List<ButtonViewModel> buttons = (List<ButtonViewModel>) arg("onInitialLayout");
        // Three buttons: a first one of type 1, then one per product, the single before the
        // subscription, each title containing its price string.
        assertEquals(3, buttons.size());
        assertEquals(1, buttons.get(0).getType());
        assertTrue(buttons.get(1).getTitle(), buttons.get(1).getTitle().contains("2,90 €"));
        assertTrue(buttons.get(2).getTitle(), buttons.get(2).getTitle().contains("9,90 €"));

        // InAppBillingStandIn never completes a purchase, so starting one ends in an alert
        // carrying the start-failed string and no onPurchase.
        manager.purchase(buttons.get(1).getProduct());
        await("onAlert");
        assertEquals(strings.getStartPurchaseFailed(), arg("onAlert"));
        assertFalse(events.contains("onPurchase"));

        // With nothing owned, restore reports an empty string.
        manager.restoreForDist();
        await("onRestore");
        assertEquals("", arg("onRestore"));
        manager.dispose(activity);
    }

    @Test
    public void paidStandInCompletesPurchaseAndHandsItOnForEntitlements() throws Exception {
        PaidBillingStandIn standIn = new PaidBillingStandIn(activity, products());
        bind(activity, standIn);
        // No subscription ids, and the bare recorder as listener, so the PurchaseManager.Events
        // callbacks are recorded directly.
        PurchaseManager manager = new PurchaseManager(activity, ISSUE, null, null, recorder(PurchaseManager.Events.class));
        await("onSingleProductsReceived");
        InAppBillingProduct product = ((List<InAppBillingProduct>) arg("onSingleProductsReceived")).get(0);

        manager.purchase(product);
        await("onPurchaseStarted");
        // Starting the purchase launches an intent sender from the activity under the billing
        // purchase request code.
        assertEquals(BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        JSONObject purchase = new JSONObject().put("productId", ISSUE).put("purchaseToken", "t1").put("purchaseState", 0);
        // Marks the purchase as owned by the service, so that the later restoreForDist finds ISSUE
        // among the singles.
        standIn.own(purchase);
        // Result intent with response code 0 and the purchase JSON under the extra keys the
        // manager reads.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        // True means the manager took the result for request code 5124; the purchase outcome
        // itself arrives later through onPurchaseCompleted.
        assertTrue(manager.processActivityResult(5124, data));
        await("onPurchaseCompleted");
        InAppPurchaseDescriptions owned = (InAppPurchaseDescriptions) arg("onPurchaseCompleted");
        assertEquals(ISSUE, owned.getSingles().get(0).getProductId());
        assertTrue(owned.getSubscriptions().isEmpty());

        // processPurchaseForDist reports before it returns: onPurchaseProcessedForDist is read
        // with no await, as JSON with "singles" and "subscriptions" arrays.
        manager.processPurchaseForDist(Activity.RESULT_OK, data);
        JSONObject dist = new JSONObject((String) arg("onPurchaseProcessedForDist"));
        assertEquals("t1", dist.getJSONArray("singles").getJSONObject(0).getString("purchaseToken"));
        assertEquals(0, dist.getJSONArray("subscriptions").length());

        manager.restoreForDist();
        await("onDistRestore");
        assertEquals(ISSUE, new JSONObject((String) arg("onDistRestore")).getJSONArray("singles").getJSONObject(0).getString("productId"));
        manager.dispose(activity);
    }

    @Test
    public void purchaseResultCodesRouteToCancelFailureOrNothing() throws Exception {
        bind(activity, new InAppBillingStandIn(products()));
        PurchaseManager manager = new PurchaseManager(activity, null, null, null, recorder(PurchaseManager.Events.class));
        // No product ids: the empty list is reported at once, so the store does not wait forever.
        await("onSingleProductsReceived");
        assertTrue(((List<?>) arg("onSingleProductsReceived")).isEmpty());

        // A request code the manager does not take returns false and records no event.
        assertFalse(manager.processActivityResult(4328, new Intent()));
        // Response code 1 routes to onPurchaseCanceled, code 6 and missing data both to
        // onPurchaseFailed.
        assertTrue(manager.processActivityResult(5124, new Intent().putExtra("RESPONSE_CODE", 1)));
        assertTrue(manager.processActivityResult(5124, new Intent().putExtra("RESPONSE_CODE", 6)));
        assertTrue(manager.processActivityResult(5124, null));
        // Comparing the whole list shows that each handled result gave exactly one callback and
        // the unhandled one none.
        assertEquals(Arrays.asList("onSingleProductsReceived", "onPurchaseCanceled", "onPurchaseFailed", "onPurchaseFailed"), events);

        // Only the last event is checked: an OK result carrying a response code but no
        // INAPP_PURCHASE_DATA ends in onPurchaseProcessingFailed.
        manager.processPurchaseForDist(Activity.RESULT_CANCELED, null);
        manager.processPurchaseForDist(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertEquals("onPurchaseProcessingFailed", events.get(events.size() - 1));
        JSONObject subscription = new JSONObject().put("productId", MONTH).put("autoRenewing", true);
        // Purchase data alone, with no RESPONSE_CODE extra, is processed, and the subscription
        // lands in the "subscriptions" array.
        manager.processPurchaseForDist(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", subscription.toString()));
        JSONObject dist = new JSONObject((String) arg("onPurchaseProcessedForDist"));
        assertEquals(MONTH, dist.getJSONArray("subscriptions").getJSONObject(0).getString("productId"));
        manager.dispose(activity);
    }

    @Test
    public void withoutBillingServiceTheStoreReportsFailuresInsteadOfStayingBusy() throws Exception {
        // Nothing answers the bind: the connection comes up without a service.
        PurchaseManager manager = new PurchaseManager(activity, ISSUE, null, null, recorder(PurchaseManager.Events.class));
        await("onSingleProductsFailed");
        manager.restoreForDist();
        // Built by hand because no product list was ever received.
        manager.purchase(new InAppBillingProduct(ISSUE, "inapp", "1 €", 1000000, "EUR", ISSUE, ""));
        // Each request reports its start and then its failure straight away, so nothing stays
        // pending on a connection without a service.
        assertEquals(Arrays.asList("onSingleProductsUpdating", "onSingleProductsFailed", "onDistRestoreStarted",
                "onDistRestoreFailed", "onStartPurchase", "onStartPurchaseFailed"), events);
        manager.dispose(activity);
    }

    @Test
    public void paywallManagerRestoresWhenReadyAndReportsActiveSubscriptionOnce() throws Exception {
        PaidBillingStandIn standIn = new PaidBillingStandIn(activity, products());
        // The subscription is owned before binding, so the first restore already finds it.
        standIn.own(new JSONObject().put("productId", MONTH).put("purchaseToken", "s1").put("autoRenewing", true));
        bind(activity, standIn);
        // The restore callback logs the first subscription's id and the failure flag; it would
        // throw on an empty subscription list, which this setup never produces.
        PaywallIapContext iapContext = new PaywallIapContext(() -> true, (descriptions, failed) -> {
            events.add("restored " + descriptions.getSubscriptions().get(0).getProductId() + " failed=" + failed);
            return Unit.INSTANCE;
        });
        iapContext.setRestoredActiveSubscriptionCallback(() -> {
            events.add("active subscription");
            return Unit.INSTANCE;
        });
        // PurchaseManager::restorePurchases is passed as the step to run on the new manager, which
        // yields the first "restored" entry without a call from the test.
        PurchaseManager manager = PurchaseManagerProvider.INSTANCE.productDetailManager(activity, iapContext, PurchaseManager::restorePurchases);
        await("active subscription");
        // A second restore by hand, to check that the active-subscription callback does not fire
        // again.
        manager.restorePurchases();
        // Waits on a count of three entries rather than a name, so it polls here instead of using
        // await; up to 50 rounds of 10 ms.
        for (int i = 0; i < 50 && events.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The first restore is followed by the active-subscription report; the second restore adds
        // only its own entry.
        assertEquals(Arrays.asList("restored " + MONTH + " failed=false", "active subscription", "restored " + MONTH + " failed=false"), events);
        manager.dispose(activity);
    }
}
