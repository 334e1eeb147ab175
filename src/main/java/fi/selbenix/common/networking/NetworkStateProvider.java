/*
 * Queries the platform ConnectivityManager on every call and caches nothing, so each check reads
 * the active network afresh. A missing connectivity service and a missing active network are both
 * treated as offline.
 */
package fi.selbenix.common.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and whether over Wi-Fi.
 */
public class NetworkStateProvider {
    private final Context mContext;

    public NetworkStateProvider(Context context) {
        // Holding the application context rather than the given one avoids keeping a short-lived
        // context alive; the given context is used only when it has no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isInternetConnectionAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWifiAvailable() {
        NetworkInfo info = activeNetwork();
        // Wi-Fi needs both a connected network and TYPE_WIFI, so a connected mobile network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
