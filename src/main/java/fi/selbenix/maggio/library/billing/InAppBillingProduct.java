/*
 * Holds one store product's listing data, built either from separate values or from a JSON object
 * with the keys productId, type, price, price_amount_micros, price_currency_code, title and
 * description. Equality and hashing use those seven fields. The bundle flag is a separate mutable
 * setting and is left out of both. The analytics helpers turn the micro-unit price into a
 * two-decimal amount and map the type plus the bundle flag to a label.
 */
package fi.selbenix.maggio.library.billing;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingProduct {

    public final String identifier;
    public final String type;
    public final String price;
    public final long priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;

    /**
     * Defaults to false. Because equals and hashCode ignore it, two products that differ only in
     * this flag compare equal.
     */
    private boolean mIsBundleProduct;

    public InAppBillingProduct(String identifier, String type, String price, long priceAmountMicros, String priceCurrencyCode,
                               String title, String description) {
        this.identifier = identifier;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    public InAppBillingProduct(JSONObject inAppBillingProductJsonObject) throws JSONException {
        // Any missing key makes the getter throw JSONException, so a product is never half-built
        // from JSON.
        this(inAppBillingProductJsonObject.getString("productId"),
                inAppBillingProductJsonObject.getString("type"),
                inAppBillingProductJsonObject.getString("price"),
                inAppBillingProductJsonObject.getLong("price_amount_micros"),
                inAppBillingProductJsonObject.getString("price_currency_code"),
                inAppBillingProductJsonObject.getString("title"),
                inAppBillingProductJsonObject.getString("description"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance is never equal to a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        InAppBillingProduct that = (InAppBillingProduct) o;

        if (priceAmountMicros != that.priceAmountMicros) return false;
        // Assumes every String field is non-null; a null passed to the first constructor makes
        // equals and hashCode throw NullPointerException.
        if (!identifier.equals(that.identifier)) return false;
        if (!type.equals(that.type)) return false;
        if (!price.equals(that.price)) return false;
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) return false;
        if (!title.equals(that.title)) return false;
        return description.equals(that.description);

    }

    public BigDecimal getPriceForAnalytics() {
        // Divides micros by one million and rounds half-even to two places: 990000 gives 0.99,
        // 1235000 gives 1.24, and 1245000 gives 1.24.
        return new BigDecimal(priceAmountMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    public void setIsBundleProduct(boolean isBundleProduct) {
        mIsBundleProduct = isBundleProduct;
    }

    public String getTypeForAnalytics() {

        // An unknown type passes the constructors but throws here. "inapp" is reported as "bundle"
        // or "single" depending on the flag.
        switch (type) {
            case BillingServiceConnector.TYPE_INAPP:
                return isBundleProduct() ? "bundle" : "single";
            case BillingServiceConnector.TYPE_SUBS:
                return "subscription";
            default:
                throw new IllegalStateException("unknown product type");
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so any field added to one must be added to the other.
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit value into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
