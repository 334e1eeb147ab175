/*
 * Checks that the shared decorator fills __key__ placeholders in a URL's query with
 * percent-encoded values from the configured analytics context, and that URLs with nothing to fill
 * come back untouched.
 */
package fi.selbenix.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrlAnalyticsDecoratorTest {

    @Test
    public void fillsQueryPlaceholdersFromTheAnalyticsContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("publication_id", 6);
        context.put("user", "a b");
        UrlAnalyticsDecoratorHolder.INSTANCE.configureUrlAnalyticsDecorator(() -> context);
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();

        // Trace: __publication_id__ becomes 6, "a b" becomes a%20b, the unknown __nope__ becomes
        // empty, keep=a__b__ is left as it is, and x=1 and #top are kept.
        assertEquals("https://host.example/p?id=6&u=a%20b&gone=&keep=a__b__&x=1#top",
                decorator.decorateUrl("https://host.example/p?id=__publication_id__&u=__user__&gone=__nope__&keep=a__b__&x=1#top"));

        // without a placeholder, or without a query, the URL comes back as it was
        String plain = "https://host.example/p?x=%41";
        // assertSame requires the very same String instance back, with %41 left encoded.
        assertSame(plain, decorator.decorateUrl(plain));
        assertEquals("https://host.example/p", decorator.decorateUrl("https://host.example/p"));
        assertEquals("not a url", decorator.decorateUrl("not a url"));
    }
}
