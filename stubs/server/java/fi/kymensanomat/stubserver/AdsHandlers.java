// Ad server part of the stub server: the ad selector script for any app id, and new analytics
// user tokens. The MRAID script and the ad packages are plain files under stubs/data/ads; the
// analytics uploads are kept in posts().
package fi.kymensanomat.stubserver;

import java.io.File;

final class AdsHandlers {
    private AdsHandlers() {
    }

    static void install(StubServer server) {
        server.handle("/ads/appdata/slots/v2/android/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/adselector.js")) {
                StubServer.serveFile(ex, server.dataDir("ads/adselector.js"));
            } else {
                StubServer.serveFile(ex, new File(server.dataDir("ads"), "missing"));
            }
        });
        server.handle("/ads/appdata/analytics-upload/v1/new-token", ex ->
                StubServer.serveFile(ex, server.dataDir("ads/user-token.json")));
    }
}
