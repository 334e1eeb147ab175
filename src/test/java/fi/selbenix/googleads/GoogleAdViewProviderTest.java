/*
 * Checks, under Robolectric, how GoogleAdViewProvider turns ad JSON holding size alternatives into
 * an ad view container. It gives none before a context is set, and one once an alternative fits
 * the requested width and height. It gives none for data that fits nothing, has no alternatives or
 * is not JSON. The US privacy consent string is written to the default shared preferences once a
 * context is known, and removed again when set to null.
 */
package fi.selbenix.googleads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import fi.selbenix.common.AdViewContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdViewProviderTest {
    /**
     * The two alternatives split at 700 pixels wide. A 320x250 request fails the wide one's
     * min_width of 700, passes the narrow one's max_width of 699, and matches its 300x250 size.
     */
    private static final String AD_DATA = "{\"alternatives\":["
            + "{\"ad_unit_id\":\"/1/wide\",\"manual_impression_counting\":false,\"min_width\":700,"
            + "\"valid_ad_sizes\":[{\"width\":728,\"height\":90}]},"
            + "{\"ad_unit_id\":\"/1/narrow\",\"manual_impression_counting\":true,\"max_width\":699,"
            + "\"keywords\":[\"news\"],\"custom_targeting\":{\"section\":\"sport\"},"
            + "\"valid_ad_sizes\":[{\"width\":320,\"height\":50},{\"width\":300,\"height\":250}]}]}";

    @Test
    public void buildsAViewFromAdJsonThatTheStandInLeavesEmpty() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleAdViewProvider provider = new GoogleAdViewProvider("app");
        // Without a context the provider returns no container, even for data that fits.
        assertNull(provider.createAdView(AD_DATA, 320, 250));
        provider.setContext(activity);

        AdViewContainer ad = provider.createAdView(AD_DATA, 320, 250);
        assertNotNull(ad);
        boolean[] loaded = new boolean[1];
        ad.load(() -> {
            loaded[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        // Draining the main looper lets any posted load result run, so the later checks see that
        // the callback never fired and no view was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaded[0]);
        assertNull(ad.getView());
        ad.dispose();
    }

    @Test
    public void noAdWhenNothingFitsOrTheDataIsBad() {
        GoogleAdViewProvider provider = new GoogleAdViewProvider("app");
        provider.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // At 200 wide the request is under the narrow alternative's max_width of 699. Its sizes
        // are 320 and 300 wide, though, so nothing fits and no container is made.
        assertNull(provider.createAdView(AD_DATA, 200, 250));
        assertNull(provider.createAdView("{\"alternatives\":[]}", 320, 250));
        assertNull(provider.createAdView("not json", 320, 250));
    }

    @Test
    public void usPrivacyStringIsKeptInTheDefaultPreferences() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleAdViewProvider provider = new GoogleAdViewProvider("app");
        // The string is set before any context exists and is found in the preferences only after
        // setContext, so the provider holds it until then.
        provider.setUsPrivacyConsentString("1YNN");
        provider.setContext(activity);
        assertEquals("1YNN", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
        // Setting null removes the IABUSPrivacy_String key rather than storing an empty value.
        provider.setUsPrivacyConsentString(null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("IABUSPrivacy_String"));
    }
}
