package fi.selbenix.maggio.library;

import java.lang.reflect.Field;

import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.standalone.MaggioApplication;
import fi.selbenix.maggio.reader.MaggioGlobals;

/**
 * The app as the tests run it (robolectric.properties). Robolectric makes a new Application for
 * every test within one JVM, so the one process-wide holder that refuses a second configure is
 * emptied before the real start runs again, and so is the catalog's, for the start to build the
 * e-paper library anew on this test's Application.
 */
public class TestMaggioApplication extends MaggioApplication {
    @Override
    public void onCreate() {
        try {
            Field field = AppdataNetworkingHolder.class.getDeclaredField("mAppdataNetworking");
            field.setAccessible(true);
            field.set(AppdataNetworkingHolder.INSTANCE, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IssueCatalogHolder.INSTANCE.configure(null);
        // The host has no EGL to ask for the device's texture size: answer as a common device.
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096;
        super.onCreate();
    }
}
