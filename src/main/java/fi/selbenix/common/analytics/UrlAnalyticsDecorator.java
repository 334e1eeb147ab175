package fi.selbenix.common.analytics;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.okhttp3.HttpUrl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Decorate a given URL with data from *AnalyticsContextProvider* instance
 *
 * For example: The query parameters of URL https://somehost.example/somepath?id=__publication_id__ would be
 * replaced with https://somehost.example/somepath?id=6
 */

public class UrlAnalyticsDecorator {
    // The analytics context provider to use.
    public AnalyticsContextProvider mContextProvider;

    /**
     * The provider is queried on every decorateUrl call, so values reflect the context at that
     * moment. A null provider fails only once a URL with a query reaches the lookup.
     */
    public UrlAnalyticsDecorator(final AnalyticsContextProvider contextProvider) {
        mContextProvider = contextProvider;
    }

    /**
     * Checks if the input string is a placeholder of the form __abc__ and then tries to replace it with the analytics data
     */

    private String replaceValueIfItIsAPlaceholder(final String value, final Map<String, Object> analytics) {
        String result = value;

        if (result == null) {
            return null;
        }

        if (result.isEmpty()) {
            return "";
        }

        // The whole value must match, with at least one character inside. "__publication_id__"
        // looks up "publication_id", while "____" and "a__x__" are left as they are. A missing key
        // yields an empty value, not the placeholder.
        if (result.matches("__.+__")) {
            String placeholderContent = result.substring(2, result.length() - 2);
            Object analyticsReplacementValue = analytics.get(placeholderContent);

            if (analyticsReplacementValue != null) {
                result = analyticsReplacementValue.toString();
            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * Replaces the placeholders in input string with analytics values
     *
     * See the docs of this class for more information
     */
    public String decorateUrl(final String url) {
        // Unparseable URLs and URLs without a query come back unchanged.
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return url;
        }

        String query = httpUrl.query();
        if (query == null || query.isEmpty()) {
            // No query elements.
            return url;
        }

        // Let's try to create the new URL.
        String baseUrl = null;
        try {
            URI uri = new URI(url);

            // Rebuilds the URL without its query, keeping scheme, authority, path and fragment, so
            // parameters can be re-added one by one.
            baseUrl = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
        } catch (URISyntaxException e) {
            baseUrl = null;
        }

        if (baseUrl == null) {
            return url;
        }

        HttpUrl.Builder builder = httpUrl.newBuilder(baseUrl);
        if (builder == null) {
            return url;
        }

        // We've created a builder with just the base portion of the url. Let's start to
        // replace the parameters in the query part.
        final Map<String, Object> analyticsMap = mContextProvider.analyticsContext();
        boolean didModify = false;

        // Every parameter is re-added in its original order, including unchanged ones and
        // duplicates.
        for (int i = 0, size = httpUrl.querySize(); i < size; i++) {
            String name = httpUrl.queryParameterName(i);
            String originalValue = httpUrl.queryParameterValue(i);
            String modifiedValue = replaceValueIfItIsAPlaceholder(httpUrl.queryParameterValue(i), analyticsMap);

            // A parameter without a value never counts as a change. When nothing changed, the
            // original string is returned untouched rather than a re-encoded copy.
            if (originalValue != null && modifiedValue != null && !originalValue.equals(modifiedValue)) {
                didModify = true;
            }

            builder.addQueryParameter(name, modifiedValue);
        }

        // If nothing changed, do nothing.
        if (!didModify) {
            return url;
        }

        // Finally, let's try to build the new url.
        try {
            HttpUrl updatedUrl = builder.build();
            return updatedUrl.toString();
        } catch (Exception e) {
            // OK, let's return the original.
            return url;
        }
    }
}
