/*
 * Reaches non-public members of AdManager and the UserAgent enum constant through reflection. Each
 * get…Method helper looks up one declared method by name and exact parameter types. The matching
 * wrapper calls that helper, makes the Method accessible and invokes it, so the lookup is repeated
 * on every call and nothing is cached. Wrapper failures are rethrown inside an
 * IllegalStateException, except in invalidate, which only logs them.
 */
package fi.selbenix.maggio.library.util;

import android.app.Application;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.IUserAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings({"unused", "java:S3011"})
public class AdsPrivateApi {
  public static Method getGetMraidFileMethod() throws Exception {
    // Convenience method for reflecting getMraidFile.
    // Looks up "File fi.selbenix.ads.AdManager.getMraidFile()"
    return AdManager.class.getDeclaredMethod("getMraidFile");
  }

  public static Method getInvalidateMethod() throws Exception {
    // Convenience method for reflecting invalidate.
    // Looks up "fi.selbenix.ads.AdManager.invalidate()"
    return AdManager.class.getDeclaredMethod("invalidate");
  }

  public static Method getGetUserTokenMethod() throws Exception {
    // Convenience method for reflecting getUserToken.
    // Looks up "fi.selbenix.ads.AdManager.getUserToken(IAnalyticsUserTokenDownloader.TokenListener)"
    return AdManager.class.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener.class);
  }

  public static Method getAdManagerFactory() throws Exception {
    // Convenience method for reflecting AdManager factory.
    // Looks up "AdManager fi.selbenix.ads.AdManager.create(
    // Application, String, StorageOption, IAppdataNetworking, boolean)"
    return AdManager.class.getDeclaredMethod("create", Application.class, String.class, StorageOption.class,
            IAppdataNetworking.class, boolean.class);
  }

  public static IUserAgent getUserAgentInstance() {
    // Reads the public enum constant fi.selbenix.common.UserAgent.INSTANCE
    try {
      // The class is loaded by name, and getField only finds public fields, so INSTANCE must be a
      // public field of that class.
      Class userAgentClass = Class.forName("fi.selbenix.common.UserAgent");
      Field instanceField = userAgentClass.getField("INSTANCE");
      if(!instanceField.isEnumConstant()) {
        throw new IllegalStateException("INSTANCE is not enum constant");
      }
      instanceField.setAccessible(true);
      // INSTANCE is a static field, so Field.get ignores its argument and the class object passed
      // here has no effect.
      return (IUserAgent) instanceField.get(userAgentClass);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static AdManager createAdManager(Application application, String identifier, StorageOption storageOption,
                                          IAppdataNetworking networking) {
    try {
      Method m = getAdManagerFactory();
      m.setAccessible(true);
      // create is static, so the invoke target is null, and the trailing boolean parameter is
      // always passed as true.
      return (AdManager) m.invoke(null, application, identifier, storageOption, networking, true);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void getUserToken(AdManager adManager, IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
    try {
      Method m = getGetUserTokenMethod();
      m.setAccessible(true);
      m.invoke(adManager, tokenListener);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void invalidate(AdManager adManager) {
    try {
      Method m = getInvalidateMethod();
      m.setAccessible(true);
      m.invoke(adManager);
    } catch (Exception e) {
      // Unlike the other wrappers, a missing method or a failure inside invalidate is only logged,
      // so the caller carries on.
      Log.error(e);
    }
  }

  public static File getMraidFile(AdManager adManager) {
    // A null manager returns null before any reflection; getUserToken and invalidate have no such
    // check, and invoking an instance method on null fails inside their try blocks.
    if (adManager == null) {
      return null;
    }
    try {
      Method m = getGetMraidFileMethod();
      m.setAccessible(true);
      return (File) m.invoke(adManager);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
