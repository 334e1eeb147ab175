/*
 * Stream-parses the issues JSON, either a top-level array or an object whose "issues" field is the
 * array, into one `RemoteIssue` per element. The `VariantSelector` decides which variants are
 * parsed and receives each valid one. Each complete issue is passed to the subclass's
 * `onRemoteIssue`. Control flows from `parse` to `parseRemoteIssues` to `parseIssues`, and from
 * there to `parseIssue`, whose nested helpers fill the issue. Per-issue success is tracked in
 * `mIssueParseOK`, which is reset before each issue and cleared by `parseVariants`. An issue is
 * delivered only with that flag still set and a master cover that has a URL.
 */
package fi.selbenix.editions.internal.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.editions.internal.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Parses JSON for the issues data service. In case something is wrong with the issue object, the
 * whole issue is skipped.
 */

public abstract class IssuesJsonStreamParser {

    /**
     * Selects a variant of an issue
     */
    public interface VariantSelector {

        /**
         * Reset to the state of a new issue. Used when parsing issues.
         */
        void reset();

        /**
         * Called with a variant of the given issue
         * @param issue The issue
         * @param variant The variant
         */
        void onVariant(RemoteIssue issue, RemoteIssue.Variant variant);

        /**
         * Should the parser parse the given variant
         */
        boolean shouldParseVariant(String resolution);

    }

    /**
     * Fallback passed to `ParseUtils.optString` when reading "published_at".
     */
    public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";

    private VariantSelector mVariantSelector;

    /**
     * Set true in `parseIssues` before each issue; only `parseVariants` clears it.
     */
    private boolean mIssueParseOK;
    /**
     * These counters are never reset, so they accumulate across all `parse` calls on the same
     * instance.
     */
    private int mNumIssuesParsed;
    private int mNumIssuesFailed;

    public IssuesJsonStreamParser(VariantSelector variantHandler) {
        if (variantHandler == null) {
            throw new IllegalArgumentException("variantHandler cannot be null");
        }
        mVariantSelector = variantHandler;
    }

    /**
     * Missing "width" or "height" leave 0. A missing or empty URL returns false and leaves the
     * issue's cover fields unset, which makes `parseIssue` drop the issue.
     */
    private boolean parseCover(JsonReader in, RemoteIssue issue) throws IOException {
        String urlString = null;
        int width = 0;
        int height = 0;
        in.beginObject();
        while(in.hasNext()) {
            String name = in.nextName();
            if("url".equals(name)) {
                urlString = in.nextString();
            } else if("width".equals(name)) {
                width = in.nextInt();
            } else if("height".equals(name)) {
                height = in.nextInt();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        if(urlString == null || urlString.isEmpty()) {
            Log.error("URL is missing. issue: " + issue);
            return false;
        } else {
            issue.coverImageUrl = urlString;
            issue.coverImageSize = new IntSize(width, height);
            return true;
        }
    }

    /**
     * Identifiers are lowercased with `Locale.US`, so the result does not depend on the device
     * locale. The returned array is sorted by `months`.
     */
    private static IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader in) throws IOException {
        List<IapProducts.SubscriptionProduct> list = new ArrayList<>();
        in.beginArray();
        while (in.hasNext()) {
            IapProducts.SubscriptionProduct product = new IapProducts.SubscriptionProduct();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if ("kind".equals(name)) {
                    product.kind = in.nextString();
                } else if ("identifier".equals(name)) {
                    product.identifier = in.nextString().toLowerCase(Locale.US);
                } else if ("autorenewing".equals(name)) {
                    product.autorenewing = in.nextBoolean();
                } else if ("months".equals(name)) {
                    product.months = in.nextInt();
                } else if ("product_tags".equals(name)) {
                    in.beginArray();
                    List<String> tags = new ArrayList<>();
                    while (in.hasNext()) {
                        tags.add(in.nextString());
                    }
                    in.endArray();
                    product.productTags = tags.toArray(new String[tags.size()]);
                } else {
                    in.skipValue();
                }
            }
            list.add(product);
            in.endObject();
        }
        in.endArray();
        sortSubscriptionProducts(list);
        return list.toArray(new IapProducts.SubscriptionProduct[list.size()]);
    }

    /**
     * The "play_" fields take precedence whatever their order. A generic field is read only if its
     * value is still null, and a "play_" field always overwrites. So "play_purchases_description"
     * followed by "purchases_description" keeps the play text, and the reverse order ends the same
     * way.
     */
    private void parseIapProducts(JsonReader in, RemoteIssue issue) throws IOException {
        IapProducts info = new IapProducts();
        in.beginObject();
        while(in.hasNext()) {
            String name = in.nextName();
            if("single_product_id".equals(name)) {

                info.singleProductIdentifier = in.nextString().toLowerCase(Locale.US);

            } else if("bundle_product".equals(name)) {

                info.bundleProduct = in.nextString().toLowerCase(Locale.US);

            } else if("purchases_description".equals(name)) {

                if(info.purchasesDescription == null) {
                    info.purchasesDescription = in.nextString();
                } else {
                    in.skipValue();
                }

            } else if("play_purchases_description".equals(name)) {

                info.purchasesDescription = in.nextString();

            } else if("subscription_products".equals(name)) {

                if(info.subscriptionProducts == null) {
                    info.subscriptionProducts = parseIapSubscriptionProducts(in);
                } else {
                    in.skipValue();
                }

            } else if("play_subscription_products".equals(name)) {

                info.subscriptionProducts = parseIapSubscriptionProducts(in);

            } else {
                in.skipValue();
            }
        }
        issue.iapProducts = info;
        in.endObject();
    }

    /**
     * Fields of a top-level object other than "issues" are skipped. Any other top-level token
     * throws `JsonSyntaxException` before anything is parsed.
     */
    private void parseRemoteIssues(JsonReader in) throws IOException {
        JsonToken token = in.peek();

        if(token == JsonToken.BEGIN_OBJECT){

            in.beginObject();
            while(in.hasNext()) {
                String name = in.nextName();
                if("issues".equals(name)) {
                    parseIssues(in);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
        } else if(token == JsonToken.BEGIN_ARRAY) {
            parseIssues(in);

        } else {
            throw new JsonSyntaxException("expected begin object or begin array but was: " + token);
        }
    }

    private void parseIssues(JsonReader in) throws IOException {
        in.beginArray();
        while(in.hasNext()) {
            mIssueParseOK = true;
            // The selector is reset per issue, so variant choices never carry over from the
            // previous issue.
            mVariantSelector.reset();
            parseIssue(in);
        }
        in.endArray();
    }

    /**
     * Fields absent from the JSON keep the `RemoteIssue` defaults; a repeated field keeps its last
     * value.
     */
    private void parseIssue(JsonReader in) throws IOException {
        in.beginObject();

        boolean hasMasterCover = false;
        RemoteIssue issue = new RemoteIssue();
        while(in.hasNext()) {
            String name = in.nextName();
            if("guid".equals(name)) {

                issue.guid = in.nextString();

            } else if("name".equals(name)) {

                issue.name = in.nextString();

            } else if("product_name".equals(name)) {

                issue.productName = in.nextString();

            } else if("product_tag".equals(name)) {

                issue.productTag = in.nextString();

            } else if("organization_tag".equals(name)) {

                issue.organizationTag = in.nextString();

            } else if("published_at".equals(name)) {

                issue.publishedAt = ParseUtils.optString(in, NO_PUBLISHED_AT);

            } else if("iap_products".equals(name)) {

                parseIapProducts(in, issue);

            } else if("master_cover".equals(name)) {

                hasMasterCover = parseCover(in, issue);

            } else if("version_state".equals(name)) {

                parseVersionState(in, issue);

            } else if("description".equals(name)) {

                // A "description" that is null or not a string is skipped, leaving the field
                // unset.
                if(in.peek() == JsonToken.STRING) {
                    issue.description = in.nextString();
                } else {
                    in.skipValue();
                }
                
            } else if("is_available_free".equals(name)) {

                issue.isAvailableFree = in.nextBoolean();

            } else if("id".equals(name)) {

                issue.id = in.nextInt();

            } else if("created_at".equals(name)) {

                issue.createdAt = ParseUtils.optString(in, null);

            } else if("updated_at".equals(name)) {

                issue.updatedAt = ParseUtils.optString(in, null);

            } else if("published".equals(name)) {

                issue.isPublished = in.nextBoolean();

            } else if("variants".equals(name)) {

                parseVariants(in, issue);

            } else {
                in.skipValue();
            }
        }

        // `onRemoteIssue` runs before `endObject`, so the reader it receives still sits just
        // before this issue's closing brace. Consuming tokens from it there would make the
        // following `endObject` fail.
        if(mIssueParseOK && hasMasterCover) {
            mNumIssuesParsed++;
            onRemoteIssue(in, issue);
        } else {
            mNumIssuesFailed++;
            Log.warn("issue is missing required data and is skipped, issue: " + issue + ", parsed: " + mNumIssuesParsed + ", failed: " + mNumIssuesFailed);
        }
        in.endObject();
    }

    /**
     * "variants" maps a variant name (resolution) to its files. Only the variants the selector
     * asks for are parsed; one without an archive or metadata URL fails the whole issue.
     */
    private void parseVariants(JsonReader in, RemoteIssue issue) throws IOException {
        in.beginObject();
        while(in.hasNext()) {
            String resolution = in.nextName();
            // An unselected variant's whole object is consumed without being read.
            if(!mVariantSelector.shouldParseVariant(resolution)) {
                in.skipValue();
                continue;
            }
            RemoteIssue.Variant variant = new RemoteIssue.Variant();
            variant.name = resolution;
            in.beginObject();
            while(in.hasNext()) {
                String name = in.nextName();
                if("archive_url".equals(name)) {
                    variant.archiveUrl = in.nextString();
                } else if("archive_size".equals(name)) {
                    variant.archiveSize = in.nextLong();
                } else if("metadata_url".equals(name)) {
                    variant.metadataUrl = in.nextString();
                } else if("metadata_size".equals(name)) {
                    variant.metadataSize = in.nextLong();
                } else if("key".equals(name)) {
                    variant.key = ParseUtils.optString(in, null);
                } else if("iv".equals(name)) {
                    variant.iv = ParseUtils.optString(in, null);
                } else if("source_iv".equals(name)) {
                    variant.sourceIv = ParseUtils.optString(in, null);
                } else if("source_hash".equals(name)) {
                    variant.sourceHash = ParseUtils.optString(in, null);
                } else if("source_size".equals(name)) {
                    variant.sourceSize = in.nextLong();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            // A failing variant still lets the remaining variants be parsed and passed to
            // `onVariant`. The selector may therefore see variants of an issue that is later
            // skipped; they are cleared by the next `reset`.
            if(variant.archiveUrl == null || variant.metadataUrl == null) {
                Log.warn("variant " + resolution + " is missing its files, issue: " + issue);
                mIssueParseOK = false;
            } else {
                mVariantSelector.onVariant(issue, variant);
            }
        }
        in.endObject();
    }

    /**
     * Missing version fields keep the `RemoteIssue` defaults.
     */
    private void parseVersionState(JsonReader in, RemoteIssue issue) throws IOException {

        in.beginObject();
        while(in.hasNext()) {
            String name = in.nextName();
            if("metadata_version".equals(name)) {
                issue.metadataVersion = in.nextInt();
            } else if("package_version".equals(name)) {
                issue.packageVersion = in.nextInt();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
    }

    private static void sortSubscriptionProducts(List<IapProducts.SubscriptionProduct> products) {
        // Ascending by subscription length in months.
        Comparator<IapProducts.SubscriptionProduct> comparator = (o1, o2) -> Integer.compare(o1.months, o2.months);
        // `Collections.sort` is stable, so products with equal `months` keep their JSON order.
        Collections.sort(products, comparator);
    }

    /**
     * Called once per accepted issue, in document order, during parsing.
     */
    public abstract void onRemoteIssue(JsonReader in, RemoteIssue issue);

    /**
     * Parse the json
     */
    public void parse(Reader reader) throws IOException {
        // The reader is not closed here; closing stays with the caller.
        JsonReader jsonReader = new JsonReader(reader);
        parseRemoteIssues(jsonReader);
    }

    /**
     * Parse the json
     */
    public void parse(InputStream input) throws IOException {
        // Bytes are decoded with the platform default charset, because no charset is given to
        // `InputStreamReader`.
        InputStreamReader reader = new InputStreamReader(input);
        parse(reader);
    }

}
