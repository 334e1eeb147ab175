/*
 * Serves Picasso image loads over an OkHttp client and reports each download that comes from the
 * network to NetworkMetrics. load turns Picasso's network policy and the current connectivity into
 * OkHttp cache directives, runs the request synchronously and returns the body stream. The static
 * helpers build a disk Cache in the app cache directory, sized from the volume's capacity, for use
 * when configuring a client. shutdown closes the client's cache.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.NetworkMetrics;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.urldownload.HeaderUtils;
import fi.selbenix.okhttp3.Cache;
import fi.selbenix.okhttp3.CacheControl;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.RequestBody;
import fi.selbenix.okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.URL;

// Picasso downloader backed by OkHttp that also reports network metrics.
public final class PicassoOkHttpDownloader implements Downloader {
  /**
   * Upper bound of the disk cache, 50 MiB; the bound below, 5 MiB, is also the fallback size.
   */
  private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;
  private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
  private static final String PICASSO_CACHE = "picasso-cache";

  private final Call.Factory mClient;
  private final Cache mCache;
  private final NetworkMetrics mNetworkMetrics;
  private final NetworkStateProvider mNetworkStateProvider;

  /**
   * Creates an {@link PicassoOkHttpDownloader} that performs its requests with the given client
   * and uses the client's cache.
   */
  public PicassoOkHttpDownloader(OkHttpClient client,
                                 NetworkMetrics networkMetrics,
                                 NetworkStateProvider networkStateProvider) {
    this.mClient = client;
    // The client may have no cache, in which case this is null and shutdown skips closing it.
    this.mCache = client.cache();
    this.mNetworkMetrics = networkMetrics;
    this.mNetworkStateProvider = networkStateProvider;
  }

  private static File cacheDir(Context context, String cacheName) {
    File cache = new File(context.getApplicationContext().getCacheDir(), cacheName);
    if (!cache.exists()) {
      // The result of mkdirs is not checked, so the Cache can be handed a directory that failed to
      // be created.
      cache.mkdirs();
    }
    return cache;
  }

  private static long calculateDiskCacheSize(File dir) {
    long size = MIN_DISK_CACHE_SIZE;
    try {
      StatFs statFs = new StatFs(dir.getAbsolutePath());
      long blockCount = statFs.getBlockCountLong();
      long blockSize = statFs.getBlockSizeLong();
      // Block count times block size is the volume's total capacity, not its free space.
      long available = blockCount * blockSize;

      // Target 2% of the total space.
      size = available / 50;
    } catch (IllegalArgumentException ignored) {
    }
    // Bound inside min/max size for disk cache.
    return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
  }

  @SuppressWarnings("WeakerAccess")
  public static Cache createCache(final Context context, final String cacheName) {
    final File cacheDirectory = cacheDir(context, cacheName);
    return new Cache(cacheDirectory, calculateDiskCacheSize(cacheDirectory));
  }

  private static CacheControl createCacheControl(final int networkPolicy,
                                                 boolean isInternetConnectionAvailable) {
    CacheControl cacheControl;
    // Checks run in order: with no connection the cache is forced whatever the policy; policy 0
    // adds no directive, so the response's own caching headers apply; an offline-only policy also
    // forces the cache; otherwise noCache and noStore are set from the policy's read and write
    // flags.
    if (!isInternetConnectionAvailable) {
      cacheControl = CacheControl.FORCE_CACHE;
    } else if (networkPolicy == 0) {
      cacheControl = null;
    } else if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
      cacheControl = CacheControl.FORCE_CACHE;
    } else {
      CacheControl.Builder builder = new CacheControl.Builder();
      if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
        builder.noCache();
      }
      if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
        builder.noStore();
      }
      cacheControl = builder.build();
    }
    return cacheControl;
  }

  /**
   * Creates a {@link Cache} in the default cache directory, sized by
   * {@link #calculateDiskCacheSize(File)}.
   */
  @SuppressWarnings("WeakerAccess")
  public static Cache createDefaultCache(final Context context) {
    final File dir = defaultCacheDir(context);
    return new Cache(dir, calculateDiskCacheSize(dir));
  }

  /**
   * Returns the default cache directory.
   */
  private static File defaultCacheDir(final Context context) {
    return cacheDir(context, PICASSO_CACHE);
  }

  private static long getBytesSent(final Request request) {
    long bytes = 0;
    try {
      final RequestBody body = request.body();
      // Requests built in load have no body, so this normally reports 0 bytes sent.
      if (body != null) {
        bytes = body.contentLength();
      }
    } catch (final Exception e) {
      Log.error(e);
    }
    return bytes;
  }

  private static URL getUrl(final Uri uri) {
    try {
      return new URL(uri.toString());
    } catch (final Exception e) {
      Log.error(e);
      // A Uri that is not a valid URL is logged and returns null, and postMetrics then reports
      // nothing.
      return null;
    }
  }

  @Override
  public Response load(final Uri uri,
                       final int networkPolicy)
      throws IOException {
    final CacheControl cacheControl =
        createCacheControl(networkPolicy, mNetworkStateProvider.isInternetConnectionAvailable());

    final Request.Builder builder = new Request.Builder().url(uri.toString());
    if (cacheControl != null) {
      builder.cacheControl(cacheControl);
    }
    // Runs after the cache directive is set, so metrics can add their own settings to the same
    // builder.
    mNetworkMetrics.configureRequest(builder);

    final Request request = builder.build();

    final long networkRequestStartTime = Helpers.getDateAsSeconds();
    // execute blocks the calling thread until the response headers arrive, and throws IOException
    // on network failure.
    final fi.selbenix.okhttp3.Response response = mClient.newCall(request).execute();
    final int responseCode = response.code();
    final long networkDuration = Helpers.getDateAsSeconds() - networkRequestStartTime;

    // A non-null cache response means the cache took part, so metrics are posted only for loads
    // that did not use it.
    final boolean fromCache = response.cacheResponse() != null;

    // Let Metrics know a download has been made.
    if (!fromCache) {
      postMetrics(uri, request, response, responseCode, networkDuration);
    }

    // Any 3xx, 4xx or 5xx code fails the load; the body is closed first so its connection is
    // released.
    if (responseCode >= 300) {
      response.body().close();
      throw new ResponseException(responseCode + " " + response.message(),
          networkPolicy,
          responseCode);
    }

    final ResponseBody responseBody = response.body();

    // contentLength is -1 when the length is unknown, and Picasso gets that value unchanged.
    return new Response(responseBody.byteStream(), fromCache,
        responseBody.contentLength());
  }

  @Override
  public void shutdown() {
    if (mCache != null) {
      try {
        mCache.close();
      } catch (final IOException ignored) {
      }
    }
  }

  private void postMetrics(final Uri uri,
                           final Request request, final fi.selbenix.okhttp3.Response response,
                           final int responseCode, final long networkDuration) {

    final URL url = getUrl(uri);
    if (url == null) {
      return;
    }

    final long sent = getBytesSent(request);
    final long received = response.body().contentLength();

    // Request and response header maps are flattened by HeaderUtils before being passed on.
    mNetworkMetrics.onFinished(url,
        request.method(),
        responseCode,
        HeaderUtils.getFlattenedHeaderFields(request.headers().toMultimap()),
        HeaderUtils.getFlattenedHeaderFields(response.headers().toMultimap()),
        networkDuration,
        sent,
        received);
  }
}
