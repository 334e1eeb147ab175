/*
 * Describes the in-app purchase products of an issue as Gson maps them from JSON: a single product
 * id, an array of subscription products, a bundle product and a description text.
 * getSubscriptionProductIdentifiersCsv flattens the subscription identifiers into one
 * comma-separated string.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    @SerializedName("single_product_id")
    public String singleProductIdentifier;

    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    @SerializedName("bundle_product")
    public String bundleProduct;

    @SerializedName("purchases_description")
    public String purchasesDescription;

    /**
     * Returns null when the array is absent and an empty string for an empty array. Otherwise it
     * joins identifiers with commas and no spaces, so ids a and b give "a,b"; a null identifier is
     * appended as "null".
     */
    public String getSubscriptionProductIdentifiersCsv() {
        if (subscriptionProducts == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < subscriptionProducts.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(subscriptionProducts[i].identifier);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "IapProducts {" +
                "singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct='" + bundleProduct + '\'' +
                '}';
    }

    public static class SubscriptionProduct {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;

        @SuppressWarnings("CanBeFinal")
        @SerializedName("product_tags")
        public String[] productTags;

        /**
         * True only when the identifier ends with ".d24h"; a null identifier throws
         * NullPointerException.
         */
        public static boolean isConsumableProduct(String identifier) {
            return identifier.endsWith(".d24h");
        }

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(productTags) +
                    '}';
        }
    }
}
