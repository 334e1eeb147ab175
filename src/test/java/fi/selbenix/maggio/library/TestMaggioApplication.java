package fi.selbenix.maggio.library;

import android.content.pm.PackageManager;

import org.robolectric.Shadows;

import java.io.IOException;
import java.lang.reflect.Field;

import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.standalone.MaggioApplication;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.kymensanomat.stubserver.StubServer;

/**
 * The app as the tests run it (robolectric.properties). Robolectric makes a new Application for
 * every test within one JVM, so the one process-wide holder that refuses a second configure is
 * emptied before the real start runs again, and so is the issue catalog's, whose presence makes the
 * config sync keep the library parts an earlier Application (or test) made. As an install does, the
 * manifest's (install-time) permissions are granted first: the ad manager and the reader need
 * INTERNET and network state.
 */
public class TestMaggioApplication extends MaggioApplication {
    @Override
    public void onCreate() {
        try {
            Field field = AppdataNetworkingHolder.class.getDeclaredField("mAppdataNetworking");
            field.setAccessible(true);
            field.set(AppdataNetworkingHolder.INSTANCE, null);
            IssueCatalogHolder.INSTANCE.configure(null);
            Shadows.shadowOf(this).grantPermissions(
                    getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            // The app's servers are up before it starts, whichever test class runs first.
            StubServer.get();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | IOException e) {
            throw new AssertionError(e);
        }
        // The host has no EGL to ask for the device's texture size: answer as a common device.
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096;
        super.onCreate();
    }
}
