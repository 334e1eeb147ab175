/*
 * Holds the title, optional product and kind of one purchase-screen button. Instances are
 * immutable.
 */
package fi.selbenix.maggio.library.billing.viewmodel;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ButtonViewModel {
    /**
     * Source-retained marker for ints meant to be one of the TYPE_ constants. By itself it checks
     * nothing at compile time or run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonType{}
    public static final int TYPE_SIGN_IN = 0;
    public static final int TYPE_RESTORE = 1;
    public static final int TYPE_SINGLE = 2;
    public static final int TYPE_SUBSCRIPTION = 3;

    private final String mTitle;
    /**
     * Null for sign-in and restore buttons.
     */
    private final InAppBillingProduct mProduct;
    @ButtonType private final int mType;

    public ButtonViewModel(String title, InAppBillingProduct product, @ButtonType int type) {
        mTitle = title;
        mProduct = product;
        mType = type;
    }

    public InAppBillingProduct getProduct() {
        return mProduct;
    }

    public String getTitle() {
        return mTitle;
    }

    @ButtonType
    public int getType() {
        return mType;
    }
}
