/*
 * Drives the product screen that the library opens for a paid issue, with billing service objects
 * that each test supplies. startLibrary binds the billing service, starts the library and waits
 * for its first issues sync, after which the paid issue has no access. tapPaidIssue selects that
 * issue and starts the product screen from the intent the library asked for. It then collects that
 * screen's buttons in layout order. Tests check the offered products, an unpaid buy and an empty
 * restore, and a paid purchase that grants access and opens the reader. They also check the
 * once-per-process automatic restore and a restore from the settings page.
 */
package fi.selbenix.maggio.library.billing;

import static fi.selbenix.maggio.library.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingStandIn;
import com.android.vending.billing.PaidBillingStandIn;

import fi.kymensanomat.android.R;
import fi.kymensanomat.host.StartApp;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.SettingsPageFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The store screen as the main screen opens it for a paid issue, against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailJobsTest {

    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    /**
     * This is the id of the issue every test taps. The sync leaves it without access until a
     * purchase.
     */
    static final UUID PAID_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000002");

    /**
     * The library's controller is kept so tests can pause and resume it after startLibrary.
     */
    private ActivityController<LibraryActivity> controller;
    /**
     * The paid issue's catalog entry is looked up after the library's sync.
     */
    private CatalogEntry issue;

    @Before
    public void started() throws Exception {
        StubServer.get();
        // Each test runs on a new Application, so it first waits for that app's own launch to
        // reach OK.
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
    }

    /** The issues syncs that end from now on. */
    public static List<Intent> syncEnds() {
        // Register before the action you want to observe. The list fills as sync-end broadcasts
        // arrive, so a non-empty list means a sync ended after registration.
        List<Intent> syncEnds = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncEnds.add(intent);
            }
        }, new IntentFilter(LibrarySync.ACTION_SYNC_END));
        return syncEnds;
    }

    private LibraryActivity startLibrary(InAppBillingStandIn standIn) throws Exception {
        // The billing service is bound before the library starts, so the screen's billing work
        // uses the given object.
        PurchaseManagerTest.bind(RuntimeEnvironment.getApplication(), standIn);
        List<Intent> syncEnds = syncEnds();
        controller = StartedActivities.setup(LibraryActivity.class, null);
        // Waits for the first sync after the library starts, so the catalog has the issue and the
        // entitlements are current.
        await("main screen's sync", () -> !syncEnds.isEmpty());
        issue = IssueCatalogHolder.INSTANCE.getIssueCatalog().issue(PAID_ISSUE);
        // The sync brought the account's product access: the paid issue is closed.
        assertEquals(IssueAccess.NO_ACCESS, access(issue));
        return controller.get();
    }

    private static IssueAccess access(CatalogEntry issue) {
        // Access is decided by the combined entitlements provider, and is read both before and
        // after purchases.
        return MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToIssue(issue);
    }

    /** Taps the paid issue on the main screen and starts the store screen it asks for. */
    private ActivityController<ProductDetailActivity> tapPaidIssue(LibraryActivity library, List<Button> buttons) throws Exception {
        // Selecting the closed issue makes the library start the product screen for a result.
        // Robolectric records that start in both of its queues, and taking it off both keeps later
        // next-activity checks clear of it.
        library.onIssueSelected(issue, null, 0);
        Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(intent, shadowOf(library).getNextStartedActivity());
        assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ProductDetailActivity> store = StartedActivities.setup(ProductDetailActivity.class, intent);
        LinearLayout layout = store.get().findViewById(R.id.purchases_layout);
        // Waits until the layout has more than two children, which is when the product buttons are
        // present. Only Button children are collected, in layout order.
        await("store buttons", () -> layout.getChildCount() > 2);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                buttons.add((Button) layout.getChildAt(i));
            }
        }
        return store;
    }

    @Test
    public void paidIssueWithoutAccessOpensTheStoreWithTheStartsProducts() throws Exception {
        LibraryActivity library = startLibrary(StartApp.store());
        List<Button> buttons = new ArrayList<>();
        ProductDetailActivity store = tapPaidIssue(library, buttons).get();

        // The screen shows the issue's cover, name and description.
        assertNotNull(((ImageView) store.findViewById(R.id.m_image)).getDrawable());
        assertEquals("Test Paper 2/2026", ((TextView) store.findViewById(R.id.m_name)).getText().toString());
        assertEquals("Issue 2", ((TextView) store.findViewById(R.id.m_view_detail_description_text)).getText().toString());
        // Signed out with a login view configured: the sign-in card is offered as well.
        assertEquals(View.VISIBLE, store.findViewById(R.id.sign_in_card_view).getVisibility());
        // There are three buttons in order: restore, then the single issue with its price, then
        // the monthly subscription.
        assertEquals(3, buttons.size());
        assertEquals(store.getString(R.string.ui_restore_button_title), buttons.get(0).getText().toString());
        assertTrue(buttons.get(1).getText().toString().contains("2,90 €"));
        assertEquals("Monthly subscription 9,90 €", buttons.get(2).getText().toString());
        // Outline buttons on the white card: the label takes the button colour, not white.
        assertEquals(store.getColor(R.color.m_button_background), buttons.get(1).getCurrentTextColor());
    }

    @Test
    public void unpaidBuyEndsNotPurchasedAndRestoreFindsNothing() throws Exception {
        LibraryActivity library = startLibrary(new InAppBillingStandIn(PurchaseManagerTest.products()));
        List<Button> buttons = new ArrayList<>();
        ActivityController<ProductDetailActivity> store = tapPaidIssue(library, buttons);

        // Index 1 is the single-issue button. With this unpaid billing object the buy ends in the
        // not-purchased alert and the screen stays open.
        buttons.get(1).performClick();
        String notPurchased = store.get().getString(R.string.ui_detail_error_purchase);
        // Any shown dialog with the not-purchased message counts, since other dialogs may be
        // showing too.
        await("purchase alert", () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> {
            TextView message = dialog.findViewById(android.R.id.message);
            return message != null && notPurchased.equals(message.getText().toString());
        }));
        assertFalse(store.get().isFinishing());

        // Index 0 is restore. With nothing owned it still finishes with RESULT_OK, restore as the
        // purchase type and an empty details string, and the issue stays closed.
        buttons.get(0).performClick();
        await("restore", () -> store.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(store.get()).getResultCode());
        Intent result = shadowOf(store.get()).getResultIntent();
        assertEquals(ProductDetailActivity.PURCHASE_TYPE_RESTORE, result.getIntExtra(ProductDetailActivity.KEY_PURCHASE_TYPE, -1));
        assertEquals("", result.getStringExtra(ProductDetailActivity.KEY_PURCHASE_DETAILS));
        assertEquals(IssueAccess.NO_ACCESS, access(issue));
    }

    @Test
    public void paidStandInPurchaseIsProcessedAndTheIssueOpens() throws Exception {
        PaidBillingStandIn standIn = new PaidBillingStandIn(RuntimeEnvironment.getApplication(), PurchaseManagerTest.products());
        LibraryActivity library = startLibrary(standIn);
        List<Button> buttons = new ArrayList<>();
        ActivityController<ProductDetailActivity> store = tapPaidIssue(library, buttons);
        Intent storeIntent = store.getIntent();

        buttons.get(1).performClick();
        // Waits for the intent sender request that the product screen makes to start the buy flow.
        await("buy flow", () -> shadowOf(store.get()).getLastIntentSenderRequest() != null);
        assertEquals(BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE, shadowOf(store.get()).getLastIntentSenderRequest().requestCode);
        // The store's buy flow answers as the Play Store does after a purchase.
        JSONObject purchase = new JSONObject().put("productId", PurchaseManagerTest.ISSUE).put("purchaseToken", "t1").put("purchaseState", 0);
        // The purchase is recorded as owned before the result comes back, so later queries of
        // owned purchases include it.
        standIn.own(purchase);
        // The result carries RESPONSE_CODE 0 and the purchase JSON under INAPP_PURCHASE_DATA.
        store.get().onActivityResult(BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString()));
        // The result is handled within the call: the screen is already finishing, with the
        // purchase type set, when it returns.
        assertTrue(store.get().isFinishing());
        Intent result = shadowOf(store.get()).getResultIntent();
        assertEquals(ProductDetailActivity.PURCHASE_TYPE_PURCHASE, result.getIntExtra(ProductDetailActivity.KEY_PURCHASE_TYPE, -1));

        // The library receives the product screen's result against the intent that started that
        // screen.
        shadowOf(library).receiveResult(storeIntent, Activity.RESULT_OK, result);
        await("entitlements", () -> access(issue) == IssueAccess.HAS_ACCESS);
        // Back on the main screen, its sync finds the access and the purchased issue opens in the
        // reader (the buy flow's intent is among the started ones too).
        controller.pause().resume();
        // Takes started intents off the queue until the reader's appears, skipping the buy flow's
        // intent and any others ahead of it.
        await("issue opened", () -> {
            Intent started = shadowOf(library).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && IssueDownloader.READER_ACTIVITY.equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void automaticRestoreRunsOncePerProcess() throws Exception {
        // The once-per-process flag is a static field that an earlier test in the same JVM may
        // have set. It is reset so this test sees the first restore.
        Field performed = AutomaticIapRestorer.class.getDeclaredField("automaticMaggioPurchasesRestorePerformed");
        performed.setAccessible(true);
        performed.setBoolean(null, false);
        AtomicInteger asked = new AtomicInteger();
        // Counts getPurchases calls. One restore asks once for singles and once for subscriptions,
        // which gives the expected count of 2.
        LibraryActivity library = startLibrary(new InAppBillingStandIn(PurchaseManagerTest.products()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                asked.incrementAndGet();
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        });
        // One restore: owned singles and subscriptions are asked for once each.
        await("restore", () -> asked.get() == 2);

        // Resuming the library and starting a second library give a restore two more chances to
        // run.
        controller.pause().resume();
        StartedActivities.setup(LibraryActivity.class, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A short wait with idles on both sides lets any restore that did start reach the billing
        // object before the count is checked.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, asked.get());
        // The restore found nothing, so no screen was started.
        assertNull(shadowOf(library).peekNextStartedActivity());
    }

    @Test
    public void restoreFromTheSettingsPageAsksTheStoreAndTellsTheOutcome() throws Exception {
        LibraryActivity library = startLibrary(new InAppBillingStandIn(PurchaseManagerTest.products()));
        // The settings page is added over the content view with commitNow, so its view exists at
        // once.
        SettingsPageFragment settings = SettingsPageFragment.newInstance();
        library.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        int toasts = ShadowToast.shownToastCount();
        // Both counts are taken before the tap, so only the restore's toast and its released
        // connection are measured.
        int released = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();

        settings.requireView().findViewById(R.id.restore_button).performClick();
        // A new toast marks the end of the restore.
        await("restore outcome", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(library.getString(R.string.ui_restore_successful), ShadowToast.getTextOfLatestToast());
        // The restore's connection to the store is released again.
        assertEquals(released + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
