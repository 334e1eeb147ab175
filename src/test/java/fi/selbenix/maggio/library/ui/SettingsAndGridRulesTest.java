/*
 * Checks the plain rules behind the settings controls and the e-paper grid without building any
 * screen. Toggle indexes must map to stored zoom factors and offline modes, and choosing the
 * storage already in use must fire the cancel callback. ProductsFragment.issuesForTab must filter
 * catalog entries by the tab's product tags and order them, with the entries built as dynamic
 * proxies.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;

/**
 * The rules the settings page's controls and the e-paper grid rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndGridRulesTest {
    /**
     * The Robolectric application context; each test makes its own UserProfile from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void zoomToggleStoresOneOneAndHalfOrTwo() {
        final UserProfile profile = UserProfile.newInstance(context);
        SettingsPageFragment.Controller.onZoomLevelSelected(profile, 1);
        assertEquals(1.5f, profile.getZoomFactor(), 0f);
        SettingsPageFragment.Controller.onZoomLevelSelected(profile, 2);
        assertEquals(2f, profile.getZoomFactor(), 0f);
        SettingsPageFragment.Controller.onZoomLevelSelected(profile, 0);
        assertEquals(1f, profile.getZoomFactor(), 0f);
        // an index outside the toggle leaves the factor as it was
        SettingsPageFragment.Controller.onZoomLevelSelected(profile, 5);
        assertEquals(1f, profile.getZoomFactor(), 0f);
    }

    @Test
    public void offlineToggleStoresTheModeOfItsIndex() {
        final UserProfile profile = UserProfile.newInstance(context);
        SettingsPageFragment.Controller.onOfflineDownloadModeSelected(profile, 2);
        assertEquals(NewsOfflineDownloadMode.ALWAYS, profile.newsOfflineDownloadMode());
        SettingsPageFragment.Controller.onOfflineDownloadModeSelected(profile, 0);
        assertEquals(NewsOfflineDownloadMode.NEVER, profile.newsOfflineDownloadMode());
    }

    @Test
    public void choosingTheStorageInUseIsCancelled() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final UserProfile profile = UserProfile.newInstance(activity);
        profile.setStorageLocation(StorageOption.INTERNAL);
        final AtomicBoolean cancelled = new AtomicBoolean();
        final SettingsPageInteractor interactor = new SettingsPageInteractor(activity, (LibrarySync) null, completion -> { });
        SettingsPageFragment.Controller.onDataStorageSelected(interactor, profile, () -> cancelled.set(true), 0);
        assertTrue(cancelled.get());
        assertEquals(StorageOption.INTERNAL, profile.storageLocation());
    }

    @Test
    public void productGridShowsTheTabsProductTagsNewestFirst() {
        final TabConfiguration tab = new TabConfiguration();
        tab.productTag = "paper";
        tab.secondaryProductTags = new String[] { "supplement" };
        final CatalogEntry old = entry("paper", 1000);
        final CatalogEntry recent = entry("supplement", 3000);
        final CatalogEntry other = entry("magazine", 2000);
        final List<CatalogEntry> shown = ProductsFragment.issuesForTab(Arrays.asList(old, other, recent), tab);
        assertEquals(Arrays.asList(recent, old), shown);
    }

    /**
     * Builds a CatalogEntry proxy that answers a fixed tag, a publish date in epoch milliseconds,
     * a random UUID and its string as guid, and a 3 by 4 cover size. Equality and hash are by
     * identity, so the list comparison matches the same instances, and every other method answers
     * null.
     */
    private static CatalogEntry entry(final String productTag, final long published) {
        final UUID uuid = UUID.randomUUID();
        return (CatalogEntry) java.lang.reflect.Proxy.newProxyInstance(
                CatalogEntry.class.getClassLoader(), new Class<?>[] { CatalogEntry.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getProductTag": return productTag;
                        case "getPublishDate": return new Date(published);
                        case "getUuid": return uuid;
                        case "getGuid": return uuid.toString();
                        case "getCoverImageSize": return new IntSize(3, 4);
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: return null;
                    }
                });
    }
}
