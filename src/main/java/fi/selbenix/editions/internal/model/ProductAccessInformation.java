/*
 * Wraps a list of access descriptions keyed by product tag, built from either a JSON string or an
 * array, and both constructors validate it before it is used. Lookups go by product tag.
 * getJsonRepresentation writes the wrapped object back as JSON under the top-level key
 * product_access, which is the shape the string constructor reads.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ProductAccessInformation {
    public static final String KEY_PRODUCT_ACCESS = "product_access";
    private final ProductAccess mProductAccess;

    public ProductAccessInformation(final String data) {
        mProductAccess = gson().fromJson(data, ProductAccess.class);
        validate();
    }

    public ProductAccessInformation(final Description[] productAccessDescriptions) {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = productAccessDescriptions;
        validate();
    }

    private static Gson gson() {
        return new GsonBuilder().create();
    }

    /**
     * Throws IllegalStateException when the array is missing or any entry has a null or empty tag,
     * so a constructed instance always has a usable tag on every entry.
     */
    private void validate() {
        if (mProductAccess.productAccessDescriptions == null) {
            throw new IllegalStateException("No product access information");
        }

        for (final Description description : mProductAccess.productAccessDescriptions) {
            if (description.productTag == null || description.productTag.length() == 0) {
                throw new IllegalStateException("Description is missing a product tag");
            }
        }
    }

    /**
     * Scans in order and returns the first description whose tag matches exactly, or null; a null
     * productTag throws NullPointerException.
     */
    public Description getDescription(final String productTag) {
        for (final Description description : mProductAccess.productAccessDescriptions) {
            if (productTag.equals(description.productTag)) {
                return description;
            }
        }

        return null;
    }

    public String getJsonRepresentation() {
        return gson().toJson(mProductAccess);
    }

    public static class ProductAccess {
        @SerializedName(KEY_PRODUCT_ACCESS)
        public Description[] productAccessDescriptions;

        private ProductAccess() {}
    }

    public static class Description {
        @SerializedName("product_tag")
        public String productTag;

        public String message;
        public boolean access;

        @SerializedName("action_title")
        public String actionTitle;

        @SerializedName("action_url")
        public String actionUrl;
    }
}
