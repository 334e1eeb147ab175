/*
 * Turns PurchaseManager events into screen events for a purchase view. It waits for two product
 * loads, single items and subscriptions, which may overlap. Busy is raised when the first load
 * starts. Once neither load is pending, the full button list is posted through onInitialLayout,
 * unless either load ended in a fatal error. Restore, purchase-start and processing events become
 * busy changes, alerts and errors; several other PurchaseManager events produce no output.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.List;

public class ViewModel implements PurchaseManager.Events {

    /**
     * Passed with each alert and error so the listener knows which operation failed.
     */
    public enum FailureReason {
        PURCHASE, RESTORE, PRODUCT_INFO_RETRIEVAL
    }

    public interface Events {
        void onAlert(FailureReason reason, String message);
        void onBusy(boolean busy);
        void onFatalError(FailureReason reason, String message);
        void onInitialLayout(String title, String issueDescription, String purchasesDescription, List<ButtonViewModel> buttons);
        void onNonFatalError(FailureReason reason, String message);
        void onPurchase(String receipt);
        void onRestore(String receipt);
    }

    /**
     * The final button order is sign-in (if shown), restore, then single products, then
     * subscriptions.
     */
    private final List<ButtonViewModel> mButtons = new ArrayList<ButtonViewModel>();
    private final StringProvider mStringProvider;

    private final Events mEvents;
    private final boolean mDisplayLogin;

    /**
     * These stay null until the matching products-received callback runs. Null lists are skipped
     * when the layout is posted.
     */
    private List<ButtonViewModel> mSingleButtons;
    private List<ButtonViewModel> mSubscriptionButtons;

    private boolean mSingleProductUpdating;
    private boolean mSubscriptionProductsUpdating;
    /**
     * Only ever set to true, so once set, checkUpdatingState never posts the layout for this
     * instance.
     */
    private boolean mFatalErrorDuringUpdate;

    public ViewModel(StringProvider stringProvider, boolean displayLogin, Events events) {
        mStringProvider = stringProvider;
        mEvents = events;
        mDisplayLogin = displayLogin;

        createInitialButtons(stringProvider, displayLogin);
    }

    /**
     * Called after each load ends. The layout is posted only when neither flag is set, so
     * whichever load finishes first waits for the other. A load that was never started leaves its
     * flag false, so the other load alone triggers the layout.
     */
    private void checkUpdatingState() {
        if (mFatalErrorDuringUpdate) {
            return;
        }

        if (!mSingleProductUpdating && !mSubscriptionProductsUpdating) {
            postInitialLayout();
        }
    }

    private void createInitialButtons(StringProvider stringProvider, boolean displayLogin) {
        if (displayLogin) {
            mButtons.add(new ButtonViewModel(stringProvider.getSignInButtonTitle(), null, ButtonViewModel.TYPE_SIGN_IN));
        }
        mButtons.add(new ButtonViewModel(stringProvider.getRestoreButtonTitle(), null, ButtonViewModel.TYPE_RESTORE));
    }

    /**
     * Appends the product buttons after the sign-in and restore buttons, then clears the busy
     * state raised when loading began.
     */
    private void postInitialLayout() {
        if (mSingleButtons != null) {
            mButtons.addAll(mSingleButtons);
        }
        if (mSubscriptionButtons != null) {
            mButtons.addAll(mSubscriptionButtons);
        }

        mEvents.onInitialLayout(mStringProvider.getTitle(), mStringProvider.getIssueDrescription(), mStringProvider.getPurchasesDescription(), mButtons);
        mEvents.onBusy(false);
    }

    /**
     * This and the other empty overrides produce no screen output from this class.
     */
    @Override
    public void onConsumePurchaseCompleted(boolean success) {
    }

    @Override
    public void onConsumePurchaseStarted() {
    }

    @Override
    public void onDistRestore(String restore) {
        // Busy is cleared before the receipt is delivered, so the listener is already out of the
        // busy state when it handles it.
        mEvents.onBusy(false);
        mEvents.onRestore(restore);
    }

    @Override
    public void onDistRestoreFailed() {
        mEvents.onBusy(false);
        mEvents.onNonFatalError(FailureReason.RESTORE, mStringProvider.getRestoreFailed());
    }

    @Override
    public void onDistRestoreStarted() {
        mEvents.onBusy(true);
    }

    @Override
    public void onPurchaseCanceled() {
    }

    @Override
    public void onPurchaseCompleted(InAppPurchaseDescriptions receipt) {
    }

    @Override
    public void onPurchaseFailed() {
    }

    @Override
    public void onPurchaseProcessedForDist(String distRecieptData) {
        mEvents.onPurchase(distRecieptData);
    }

    @Override
    public void onPurchaseProcessingFailed() {
        mEvents.onNonFatalError(FailureReason.PURCHASE, mStringProvider.getPurchaseProcessingFailed());
    }

    @Override
    public void onPurchaseStarted() {
        // Ends the busy state raised in onStartPurchase once the purchase screen has been
        // launched.
        mEvents.onBusy(false);
    }

    @Override
    public void onRestoreCompleted(InAppPurchaseDescriptions receipt) {
    }

    @Override
    public void onRestoreFailed() {
    }

    @Override
    public void onRestoreStarted() {
    }

    @Override
    public void onSingleProductsFailed() {
        // Setting the fatal flag stops any later checkUpdatingState from posting the layout, even
        // if the subscription load still succeeds.
        mSingleProductUpdating = false;
        mFatalErrorDuringUpdate = true;

        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
    }

    @Override
    public void onSingleProductsReceived(List<InAppBillingProduct> products) {
        mSingleButtons = new ArrayList<>();

        // An empty list is fatal when no sign-in button is shown, because restore would be the
        // only button left. With sign-in shown, it is a non-fatal error and loading continues with
        // no single-product buttons.
        if (products.size() > 0) {
            for (InAppBillingProduct product : products) {
                String title = mStringProvider.getSinglePurchaseButtonTitle(product);
                ButtonViewModel button = new ButtonViewModel(title, product, ButtonViewModel.TYPE_SINGLE);
                mSingleButtons.add(button);
            }
        } else if (mDisplayLogin == false) {
            onSingleProductsFailed();
        } else {
            mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSingleProductUpdateFailed());
        }

        // Runs after the fatal path too; the flag set there makes checkUpdatingState return early.
        mSingleProductUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSingleProductsUpdating() {
        mSingleProductUpdating = true;

        // Busy is raised only by the first of two overlapping loads.
        if (!mSubscriptionProductsUpdating) {
            mEvents.onBusy(true);
        }
    }

    @Override
    public void onStartPurchase(InAppBillingProduct product) {
        mEvents.onBusy(true);
    }

    @Override
    public void onStartPurchaseFailed() {
        mEvents.onBusy(false);
        mEvents.onAlert(FailureReason.PURCHASE, mStringProvider.getStartPurchaseFailed());
    }

    @Override
    public void onSubscriptionProducts(ArrayList<InAppBillingProduct> products) {
        mSubscriptionButtons = new ArrayList<>();

        // The same empty-list rules apply as for single products, using the subscription failure
        // message.
        if (products.size() > 0) {
            for (InAppBillingProduct product : products) {
                String title = mStringProvider.getSubscriptionProductButtonTitle(product);
                ButtonViewModel button = new ButtonViewModel(title, product, ButtonViewModel.TYPE_SUBSCRIPTION);
                mSubscriptionButtons.add(button);
            }
        } else if (mDisplayLogin == false) {
            onSubscriptionProductsFailed();
        } else {
            mEvents.onNonFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
        }

        mSubscriptionProductsUpdating = false;
        checkUpdatingState();
    }

    @Override
    public void onSubscriptionProductsFailed() {
        mSubscriptionProductsUpdating = false;
        mFatalErrorDuringUpdate = true;

        mEvents.onBusy(false);
        mEvents.onFatalError(FailureReason.PRODUCT_INFO_RETRIEVAL, mStringProvider.getSubscriptionProductUpdateFailed());
    }

    @Override
    public void onSubscriptionProductsUpdating() {
        mSubscriptionProductsUpdating = true;

        if (!mSingleProductUpdating) {
            mEvents.onBusy(true);
        }
    }
}
