/*
 * Reaches two non-public AdManager accessors through reflection, returning its appdata networking
 * object and its native request queue.
 */
package fi.selbenix.maggio.reader;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.lang.reflect.Method;

public class AdsPrivateApi {
    
    @NonNull
    public static IAppdataNetworking getAppdataNetworking(@NonNull AdManager adManager) {
        try {
            Method method = getGetAppdataNetworkingMethod();
            // getDeclaredMethod only sees methods declared on AdManager itself; setAccessible
            // lifts the access check so a private method can be invoked.
            method.setAccessible(true);
            return (IAppdataNetworking) method.invoke(adManager);
        } catch (Exception e) {
            // Any reflective failure, including a missing method or an exception thrown by the
            // accessor, surfaces as an unchecked IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        }
    }
    
    @NonNull
    public static Method getGetAppdataNetworkingMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getAppdataNetworking");
    }
    
    @NonNull
    public static IUrlDownloadQueue getNativeRequestQueue(@NonNull AdManager adManager) {
        try {
            Method method = getGetNativeRequestQueueMethod();
            method.setAccessible(true);
            return (IUrlDownloadQueue) method.invoke(adManager);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    @NonNull
    public static Method getGetNativeRequestQueueMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("getNativeRequestQueue");
    }
}
