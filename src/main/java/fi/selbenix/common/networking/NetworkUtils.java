package fi.selbenix.common.networking;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * The value of an HTTP Basic Authorization header: "Basic " + base64(username:password).
     */
    public static String encodeBasicAuthorization(String username, String password) {
        String credentials = username + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
