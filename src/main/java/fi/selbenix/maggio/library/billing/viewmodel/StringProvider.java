/*
 * Supplies the texts for the purchase screen: fixed descriptions passed in at construction,
 * localized strings looked up through LocaleContext, and button titles built from product title
 * and price. mProductsType picks the wording for single-purchase buttons, and getTitle merges the
 * product name with the issue name.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

public class StringProvider {

    /**
     * Values for the productsType constructor argument. Any other value falls back to the generic
     * single-purchase wording.
     */
    public static final int PRODUCT_TYPE_MAGAZINE = 1;
    public static final int PRODUCT_TYPE_BOOK = 2;

    private final LocaleContext mLocaleContext;
    private final String mIssueDescription;
    private final String mPurchasesDescription;
    private final String mProductName;
    private final String mName;
    private final int mProductsType;

    public StringProvider(LocaleContext localeContext, String issueDescription, String purchasesDescription, String productName, String name, int productsType) {
        mLocaleContext = localeContext;
        mIssueDescription = issueDescription;
        mPurchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mProductsType = productsType;
    }

    public String getIssueDrescription() {
        return mIssueDescription;
    }

    public String getPurchaseProcessingFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_processing);
    }

    public String getPurchasesDescription() {
        return mPurchasesDescription;
    }

    public String getRestoreButtonTitle() {
        return mLocaleContext.getString(R.string.ui_restore_button_title);
    }

    public String getRestoreFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_restore);
    }

    public String getSignInButtonTitle() {
        return mLocaleContext.getString(R.string.ui_library_menu_sign_in);
    }

    public String getSingleProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_single_update);
    }

    public String getSinglePurchaseButtonTitle(InAppBillingProduct product) {
        // Bundle products show their own title and price regardless of the products type. For
        // example, title "Spring bundle" and price "4,99 €" give "Spring bundle 4,99 €".
        if (product.isBundleProduct()) {
            return product.title + " " + product.price;
        }

        String localizedTitle;
        // Each branch passes the price as the format argument of the chosen string resource.
        switch (mProductsType) {
            case PRODUCT_TYPE_MAGAZINE:
                localizedTitle = mLocaleContext.getString(R.string.ui_iap_buy_single_magazine, product.price);
                break;
            case PRODUCT_TYPE_BOOK:
                localizedTitle = mLocaleContext.getString(R.string.ui_iap_buy_single_book, product.price);
                break;
            default:
                localizedTitle = mLocaleContext.getString(R.string.ui_iap_buy_single_unknown, product.price);
                break;
        }
        return localizedTitle;
    }

    public String getStartPurchaseFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_purchase);
    }

    public String getSubscriptionProductButtonTitle(InAppBillingProduct product) {
        // Title and price are the first and second format arguments of the subscription string.
        return mLocaleContext.getString(R.string.ui_iap_buy_subscription,
                product.title,
                product.price);
    }

    public String getSubscriptionProductUpdateFailed() {
        return mLocaleContext.getString(R.string.ui_detail_error_subscription_products);
    }

    /**
     * Returns null only when both names are null; otherwise it returns whichever one is present.
     * When both exist, a name that already begins with the product name is used alone. So product
     * "Weekly" with name "Weekly 12" gives "Weekly 12", while name "Issue 12" gives "Weekly Issue
     * 12".
     */
    public String getTitle() {
        if (mProductName == null && mName == null) {
            return null;
        }

        if (mProductName == null) {
            return mName;
        }

        if (mName == null) {
            return mProductName;
        }

        // The check is case-sensitive, so "weekly 12" does not match product "Weekly" and gets the
        // prefix added.
        if (mName.startsWith(mProductName)) {
            return mName;
        }
        else {
            return mProductName + " " + mName;
        }
    }

}
