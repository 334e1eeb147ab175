/*
 * Shows a store screen for one issue. It reads product ids, cover and texts from the launching
 * intent, builds a ViewModel around them, and hands that ViewModel to a PurchaseManager as its
 * event receiver. Billing outcomes flow from PurchaseManager into the ViewModel, which calls back
 * into this activity through ViewModel.Events to lay out cards and buttons, toggle a busy overlay,
 * show errors or finish. Button taps go back to the same PurchaseManager. A successful purchase or
 * restore ends the activity with its details put on the launching intent as the result.
 */
package fi.selbenix.maggio.library.billing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import fi.kymensanomat.android.R;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.ui.ScaledImageUrlProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.viewmodel.ButtonViewModel;
import fi.selbenix.maggio.library.billing.viewmodel.StringProvider;
import fi.selbenix.maggio.library.billing.viewmodel.ViewModel;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ProductDetailActivity extends OrientationControlActivity implements ViewModel.Events {

    /**
     * Boolean extra read in onCreate, false when absent; it is passed to the ViewModel as the flag
     * for whether sign-in may be offered.
     */
    public static final String KEY_DISPLAY_LOGIN = "display_login";

    /**
     * Result extra written by finish(String, int), holding one of the two PURCHASE_TYPE values
     * below.
     */
    public static final String KEY_PURCHASE_TYPE = "purchase_type";
    public static final int PURCHASE_TYPE_PURCHASE = 0;
    public static final int PURCHASE_TYPE_RESTORE = 1;

    public static final int REQUEST_INAPP_BILLING_PURCHASE = 4328;

    /**
     * Result extra holding the details string handed to onPurchase or onRestore.
     */
    public static final String KEY_PURCHASE_DETAILS = "purchase_details";

    /**
     * Applied in scaled pixels to the cover title in onInitialLayout, so the title follows the
     * user's font scale.
     */
    public static final int TITLE_TEXT_SIZE_SP = 18;

    /**
     * Fetched once when the activity object is built; every user-facing string set here, including
     * the screen title, card title and alert button, comes from it.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    private View mContainerView;
    /**
     * Overlay that onBusy shows in place of mContainerView; it swallows touches through
     * disableTouchesInView, so nothing behind it reacts while busy.
     */
    private FrameLayout mBusyView;
    private TextView mDescriptionTextView;
    private TextView mPurchasesDescriptionTextView;
    private View mSignInCardView;
    private View mPurchasesCardView;
    /**
     * Holds the restore and purchase buttons created at runtime, each inserted before the
     * container's last child.
     */
    private LinearLayout mPurchasesButtonsContainer;
    private View mIssueView;

    private PurchaseManager mPurchaseManager;
    private UserProfile mUserProfile;

    /**
     * Cover URL and pixel size come from the launch extras; onInitialLayout scales the size to the
     * issue view's width before requesting the image.
     */
    private String mCoverURL;
    private IntSize mCoverSize;

    /**
     * The listener returns true for every event, consuming all touches so they never reach the
     * views beneath; the lint suppression covers the missing performClick call.
     */
    private static void disableTouchesInView(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Only PURCHASE and RESTORE failures are logged to analytics; callers still show any other
     * FailureReason to the user, but nothing is written for it.
     */
    private static void logErrorEvent(@NonNull ViewModel.FailureReason type) {
        if (type == ViewModel.FailureReason.PURCHASE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Purchase Failed"));
        } else if (type == ViewModel.FailureReason.RESTORE) {
            LibraryAnalytics.INSTANCE.write(Event.create("Restore Failed"));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        // Stops before any view lookup or billing setup when the activity is already finishing;
        // mPurchaseManager then stays null, which onDestroy checks for.
        if (isFinishing()) {
            return;
        }

        setTitle(mLocaleContext.getString(R.string.ui_title_activity_store));
        setContentView(R.layout.m_activity_details);

        mUserProfile = UserProfile.newInstance(this);

        mContainerView = findViewById(R.id.container_view);
        mDescriptionTextView = findViewById(R.id.m_view_detail_description_text);
        mPurchasesDescriptionTextView = findViewById(R.id.m_view_detail_purchases_description_text);
        mBusyView = findViewById(R.id.m_view_detail_busy_view);
        disableTouchesInView(mBusyView);
        mSignInCardView = findViewById(R.id.sign_in_card_view);
        mPurchasesCardView = findViewById(R.id.purchases_card_view);
        mPurchasesButtonsContainer = findViewById(R.id.purchases_layout);
        mIssueView = findViewById(R.id.m_issue_view);

        boolean isLoginAvailable = getIntent().getBooleanExtra(KEY_DISPLAY_LOGIN, false);

        // All configuration comes from intent extras, and a missing string or array is null;
        // PurchaseManager treats a null bundle id or subscription array as nothing to query.
        String singleProductIdentifier =
                getIntent().getStringExtra("single_product_id");

        String bundleProductIdentifier =
                getIntent().getStringExtra("bundle_product");

        String[] subscriptionProductIdentifiers =
                getIntent().getStringArrayExtra("subscription_product_ids");

        mCoverURL = getIntent().getStringExtra("cover_image_url");
        mCoverSize = getIntent().getParcelableExtra("cover_image_size");

        StringProvider stringProvider = createStringProvider();
        // The ViewModel keeps this activity as its ViewModel.Events target and, as the last
        // PurchaseManager argument, receives the billing events, so it sits between the two.
        ViewModel viewModel = new ViewModel(stringProvider, isLoginAvailable, this);

        // Constructing the manager also binds the billing service; the layout and state callbacks
        // below are then driven by the ViewModel.
        mPurchaseManager =
                new PurchaseManager(this, singleProductIdentifier, bundleProductIdentifier,
                        subscriptionProductIdentifiers, viewModel);

        ActionBar actionBar = getSupportActionBar();
        // The action bar and status bar take their colors from the user profile's color
        // configuration; without a support action bar, onCreate throws here.
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        ColorConfiguration colorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorConfiguration.setActionBarStyle(actionBar);
        getWindow().setStatusBarColor(colorConfiguration.getColorPrimaryDark());

        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Displayed"));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened by the PurchaseManager constructor, if onCreate
        // got that far.
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose(this);
        }
        // Written even when onCreate returned early, since this line does not depend on
        // mPurchaseManager.
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Options View Dismissed"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5124 carries purchase results. Result code 0 (Activity.RESULT_CANCELED) is
        // only logged; any other code that comes with data goes to processPurchaseForDist; a
        // non-zero code with null data is ignored.
        if (requestCode == 5124) {
            if (resultCode == 0) {
                LibraryAnalytics.INSTANCE.write(Event.create("Purchase Cancelled"));
            } else if (data != null) {
                mPurchaseManager.processPurchaseForDist(resultCode, data);
            }
        } else if (requestCode == 1) {
            // With request code 1, RESULT_OK forwards its data as this activity's result and
            // closes the store; any other result code leaves the screen open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receives the texts and buttons to show: a null text hides its view, and buttons are added in
     * list order.
     */
    @Override
    public void onInitialLayout(String primeTitle, String primeDescription,
            String secondaryDescription, List<ButtonViewModel> buttons) {

        ImageView coverImage = mIssueView.findViewById(R.id.m_image);
        // Fits the cover to the issue view's current width without enlarging it. A 540 px view and
        // a 1080×1440 cover give a factor of 0.5, so 540×720 is requested; a 1200 px view gives
        // 1.2, and the original size is kept. A view that has no width yet gives 0 and a 0×0 size,
        // and the negated test also sends a NaN factor from 0/0 into the scaling branch, where the
        // casts yield 0.
        float scaleFactor = mIssueView.getWidth() / (float) mCoverSize.width;
        IntSize intSize = mCoverSize;
        if (!(scaleFactor >= 1)) {
            intSize = new IntSize(
                    (int) ((float) mCoverSize.width * scaleFactor),
                    (int) ((float) mCoverSize.height * scaleFactor)
            );
        }
        // The chosen size is built into the cover URL in FIT mode by ScaledImageUrlProvider, and
        // the image is loaded with placeholders.
        ImageLoading.loadImageWithPlaceholders(
                ScaledImageUrlProvider.INSTANCE.scaledImageUrl(mCoverURL, intSize,
                        1, ScaledImageUrlProvider.ScaledImageMode.FIT, null, null
                ),
                coverImage
        );

        TextView title = mIssueView.findViewById(R.id.m_name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        // The cast requires the title's parent to be a LinearLayout; the margins match those
        // addPurchasesButton gives each button.
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParams.setMargins(
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                0
        );

        if (primeTitle != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(primeTitle);
        } else {
            title.setVisibility(View.GONE);
        }
        if (primeDescription != null) {
            mDescriptionTextView.setVisibility(View.VISIBLE);
            mDescriptionTextView.setText(primeDescription);
        } else {
            mDescriptionTextView.setVisibility(View.GONE);
        }
        if (secondaryDescription != null) {
            mPurchasesDescriptionTextView.setVisibility(View.VISIBLE);
            mPurchasesDescriptionTextView.setText(secondaryDescription);
        } else {
            mPurchasesDescriptionTextView.setVisibility(View.GONE);
        }

        // Button types: 0 sign in, 1 restore, 2 and 3 purchases
        for (ButtonViewModel button : buttons) {
            // configurePurchasesView runs once per restore or purchase button, but it only sets
            // visibility and the card title, so repeated calls change nothing. A type outside 0 to
            // 3 adds nothing.
            switch (button.getType()) {
                case 0:
                    configureSignInView(button);
                    break;
                case 1:
                    configurePurchasesView();
                    addRestoreButton(button);
                    break;
                case 2:
                    configurePurchasesView();
                    addPurchaseButton(button);
                    break;
                case 3:
                    configurePurchasesView();
                    addPurchaseButton(button);
                    break;
            }
        }
    }

    /**
     * Only the button label comes from the view model; the card title comes from UiStringHelper
     * for the current profile.
     */
    private void configureSignInView(ButtonViewModel button) {
        mSignInCardView.setVisibility(View.VISIBLE);
        TextView signInTitle = mSignInCardView.findViewById(R.id.sign_in_title);
        signInTitle.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));

        Button signInButton = mSignInCardView.findViewById(R.id.sign_in_button);
        signInButton.setText(button.getTitle());

        ColorConfiguration colorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorConfiguration.setButtonStyleNormal(signInButton,
                mUserProfile.getUIConfiguration().getButtonStyle(false));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });
    }

    private void configurePurchasesView() {
        mPurchasesCardView.setVisibility(View.VISIBLE);
        TextView purchaseTitle = mPurchasesCardView.findViewById(R.id.purchases_title);
        purchaseTitle.setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
    }

    /**
     * A tap on a button whose view model holds no product does nothing; otherwise the purchase
     * starts through PurchaseManager and is logged.
     */
    private void addPurchaseButton(final ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InAppBillingProduct product = buttonViewModel.getProduct();
                if (product != null) {
                    mPurchaseManager.purchase(product);
                    LibraryAnalytics.INSTANCE.write(Event.create("IAP Purchase Began"));
                }
            }
        });
    }

    /**
     * Starts the restore through PurchaseManager.restoreForDist and logs that it began.
     */
    private void addRestoreButton(ButtonViewModel buttonViewModel) {
        Button button = addPurchasesButton();
        button.setText(buttonViewModel.getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPurchaseManager.restoreForDist();
                LibraryAnalytics.INSTANCE.write(Event.create("Restore Began"));
            }
        });
    }

    /**
     * Creates a themed, full-width button with the shared margins and the normal button style. It
     * is inserted at childCount - 1, just before the container's last child, so buttons keep the
     * order they were added in; with an empty container the index is -1, which ViewGroup treats as
     * appending.
     */
    private Button addPurchasesButton() {
        Button button = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                (int) getResources().getDimension(R.dimen.m_button_vertical_spacing),
                (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
                0
        );
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);

        ColorConfiguration colorConfiguration =
                mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorConfiguration.setButtonStyleNormal(button,
                mUserProfile.getUIConfiguration().getButtonStyle(false));

        mPurchasesButtonsContainer.addView(button, mPurchasesButtonsContainer.getChildCount() - 1);
        return button;
    }

    /**
     * Passes the launching intent's data URI, which may be null, together with a keep_current_page
     * flag, to the sign-in flow.
     */
    private void startSignIn() {
        Uri targetURL;
        Intent intent = getIntent();
        targetURL = intent.getData();
        Bundle extras = new Bundle();
        extras.putBoolean("keep_current_page", true);

        ActivityHelpers.startSignInForResult(this, targetURL, extras);
    }

    // Misc Events ---------------------------------------------------------------------------------

    @Override
    public void onBusy(boolean isBusy) {
        // The busy state replaces the whole content with the overlay, so exactly one of the two is
        // visible.
        mContainerView.setVisibility(isBusy ? View.GONE : View.VISIBLE);
        mBusyView.setVisibility(isBusy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNonFatalError(@NonNull ViewModel.FailureReason type, @NonNull String message) {
        showToast(message);
        logErrorEvent(type);
    }

    @Override
    public void onFatalError(@NonNull ViewModel.FailureReason type, @NonNull String message) {
        showToast(message);
        logErrorEvent(type);
        finish();
    }

    @Override
    public void onAlert(@NonNull ViewModel.FailureReason type, @NonNull String message) {
        // The alert stays until dismissed, unlike the error toasts, and the activity stays open.
        showAlert(message);
        logErrorEvent(type);
    }

    @Override
    public void onPurchase(@NonNull String purchaseDetails) {
        // Returns the details with PURCHASE_TYPE_PURCHASE; onRestore does the same with
        // PURCHASE_TYPE_RESTORE.
        finish(purchaseDetails, PURCHASE_TYPE_PURCHASE);
        LibraryAnalytics.INSTANCE.write(Event.create("Purchase Successful"));
    }

    @Override
    public void onRestore(@NonNull String purchaseDetails) {
        finish(purchaseDetails, PURCHASE_TYPE_RESTORE);
        LibraryAnalytics.INSTANCE.write(Event.create("Restore Completed"));
    }

    /**
     * Reads the screen texts from four launch extras (null when absent) and adds the profile's
     * product type; StringProvider receives these for the ViewModel.
     */
    private StringProvider createStringProvider() {
        String primeDescription = getIntent().getStringExtra("description");
        String secondaryDescription =
                getIntent().getStringExtra("purchases_description");
        String singleProductTitle =
                getIntent().getStringExtra("product_name");
        String bundleProductTitle = getIntent().getStringExtra("name");
        int productType = mUserProfile.getProductsType();
        return new StringProvider(mLocaleContext, primeDescription, secondaryDescription,
                singleProductTitle, bundleProductTitle, productType);
    }

    /**
     * The neutral button has no listener, so tapping it only dismisses the dialog.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds the details and type to the launching intent itself and returns that intent as the
     * result, so the caller also gets back every extra it sent, such as the product ids.
     */
    private void finish(String purchaseDetails, @PurchaseType int purchaseType) {
        Log.debug(purchaseDetails);
        Intent intent = getIntent();
        intent.putExtra(KEY_PURCHASE_DETAILS, purchaseDetails);
        intent.putExtra(KEY_PURCHASE_TYPE, purchaseType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With source retention, lint limits purchaseType arguments to the two PURCHASE_TYPE
     * constants; nothing of this is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PURCHASE_TYPE_PURCHASE, PURCHASE_TYPE_RESTORE})
    public @interface PurchaseType {
    }
}
