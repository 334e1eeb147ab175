package fi.selbenix.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.common.StorageOption;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test support: an AdManager made the way the app makes it, and waiting. */
final class AdsTestSupport {
    private AdsTestSupport() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        return app;
    }

    static StubServer server() throws Exception {
        return StubServer.get();
    }

    /** Made the way the app makes it: AdsPrivateApi.createAdManager. */
    static AdManager createAdManager(Application app, String appId) {
        return AdsPrivateApi.createAdManager(app, appId, StorageOption.INTERNAL, new AppdataNetworking(app));
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets queued work on the background threads and the main looper finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
