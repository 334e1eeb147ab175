/*
 * Runs URL downloads through OkHttp, keeping a deque of pending downloads and a list of running
 * ones, with a cap on how many run at once. Each change to these collections is posted to
 * mBackgroundExecutor, so with the default single-thread executor they are touched from one thread
 * only. The HTTP clients are built on that executor when the queue is constructed, and the appdata
 * client is also published through a SingleSubject. CallbackProcessor reports each finished call
 * back through onDownloadCompleted, which frees a slot and starts the next download.
 */
package fi.selbenix.common.urldownload;

import android.content.Context;

import androidx.annotation.NonNull;


import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.okhttp3.Call;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.okhttp3.Protocol;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.brotli.BrotliInterceptor;
import fi.selbenix.okhttp3.tls.HandshakeCertificates;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.subjects.SingleSubject;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class URLDownloadQueue implements IUrlDownloadQueue, CallbackProcessor.Listener
{
    /**
     * Pending downloads. Prioritized ones go to the head and others to the tail, and
     * startNextDownload always takes from the head.
     */
    private final Deque<URLDownload> mURLDownloads;
    /**
     * Downloads whose call has been enqueued and not yet reported complete. Its size is what is
     * compared with mMaxConcurrency.
     */
    private final List<URLDownload> mRunningURLDownloads;
    private final String mName;
    /**
     * Both clients are null until the task posted by initHttpClient has run.
     */
    private OkHttpClient mDefaultHttpClient;
    private OkHttpClient mAppdataHttpClient;

    private final SingleSubject<OkHttpClient> mAppdataHttpClientSingle = SingleSubject.create();

    private Executor mBackgroundExecutor;

    private UrlDownloadFactory mUrlDownloadFactory;
    /**
     * Defaults to 10. setMaxConcurrentDownloads keeps it at 1 or more.
     */
    private int mMaxConcurrency = 10;

    public URLDownloadQueue(@NonNull String inName, @NonNull final Context context)
    {
        // The default factory wraps the URL, and the file if given, in a plain URLDownload.
        this(inName, context, new UrlDownloadFactory() {
            @Override
            public URLDownload downloadToFile(@NonNull URL url, @NonNull File destinationFile)
            {
                return new URLDownload(url, destinationFile);
            }

            @Override
            public URLDownload downloadToMemory(@NonNull URL url)
            {
                return new URLDownload(url);
            }
        });
    }

    public URLDownloadQueue(@NonNull String inName, @NonNull Context context, @NonNull UrlDownloadFactory urlDownloadFactory)
    {
        // Each queue built through this constructor gets its own single-thread executor.
        this(inName, Executors.newSingleThreadExecutor(), context, urlDownloadFactory);
    }

    public URLDownloadQueue(@NonNull String inName, @NonNull Executor backgroundExecutor, @NonNull Context context, @NonNull UrlDownloadFactory urlDownloadFactory)
    {
        mName = inName;
        mBackgroundExecutor = backgroundExecutor;
        mUrlDownloadFactory = urlDownloadFactory;
        mURLDownloads = new ArrayDeque<URLDownload>();
        mRunningURLDownloads = new ArrayList<URLDownload>();

        // Called last, so the client-building task is the first task on the executor and runs
        // ahead of any download task submitted later.
        initHttpClient(context);
    }

    private void initHttpClient(@NonNull Context context)
    {
        mBackgroundExecutor.execute(() -> {
            mDefaultHttpClient = createDefaultHttpClient(context);
            // The appdata client is derived from the default one, so it keeps the same
            // interceptors and timeouts.
            mAppdataHttpClient = createAppdataHttpClient(mDefaultHttpClient);

            // Subscribers to getAppdataHttpClient receive the client on the UI thread.
            UiThreadExecutor.INSTANCE.execute(() -> {
                mAppdataHttpClientSingle.onSuccess(mAppdataHttpClient);
            });
        });
    }

    @NonNull
    private static OkHttpClient createDefaultHttpClient(@NonNull Context context)
    {
        // Network interceptors run for each network exchange, including redirects. Application
        // interceptors wrap the whole call once. Both connect and read time out after 10 s.
        return new OkHttpClient.Builder()
            .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .addNetworkInterceptor(new CookieInterceptor(context))
            .addNetworkInterceptor(new SslRedirectInterceptor())
            .addNetworkInterceptor(new ProgressInterceptor())
            .addNetworkInterceptor(new AuthorizationKeepingInterceptor())
            .addInterceptor(new RetryInterceptor())
            .addInterceptor(new BodyDownloadInterceptor())
            .addInterceptor(BrotliInterceptor.INSTANCE)
            .connectTimeout(10000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .pingInterval(10, TimeUnit.SECONDS) // Send PING frames to determine if the connection is healthy.
            .build();
    }

    @NonNull
    private static OkHttpClient createAppdataHttpClient(@NonNull OkHttpClient client)
    {
        // When pinning is disabled, the default client is returned unchanged, so both fields hold
        // the same instance.
        if (!UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled()) {
            OkHttpClient.Builder builder = client.newBuilder();

            HandshakeCertificates.Builder certificatesBuilder = new HandshakeCertificates.Builder();
            // No platform roots are added to this builder, so appdata connections trust only these
            // certificates.
            for (X509Certificate certificate : AppdataPinningCertificateProviderKt.certificatesMatchingFingerprints()) {
                certificatesBuilder.addTrustedCertificate(certificate);
            }

            HandshakeCertificates handshakeCertificates = certificatesBuilder.build();

            builder.sslSocketFactory(handshakeCertificates.sslSocketFactory(), handshakeCertificates.trustManager());
            client = builder.build();
        }
        return client;
    }

    @Override
    public synchronized void queueDownload(final @NonNull URLDownload download)
    {
        queueDownload(download, false);
    }

    @Override
    public synchronized void prioritizeDownloadWithCancellationOfPreviousInstances(final @NonNull URLDownload download)
    {
        mBackgroundExecutor.execute(() -> {
            // The loop walks a copy, so changes made to the deque during cancel() don't disturb
            // it. Only pending entries with an equal URL are canceled. Running ones are left
            // alone.
            for (URLDownload downloadFromQueue : new ArrayList<>(mURLDownloads)) {
                if (downloadFromQueue.getURL().equals(download.getURL())) {
                    downloadFromQueue.cancel();
                }
            }

            // This runs inside the executor task, so the queueing task it posts runs after the
            // cancellations above.
            queueDownload(download, true);
        });
    }

    @Override
    public synchronized void queueDownload(final @NonNull URLDownload download, final boolean prioritized)
    {
        mBackgroundExecutor.execute(() -> {
            // Bound to this queue and reset before it is queued, so a reused download starts from
            // a fresh state.
            download.setQueue(this);
            download.reset();

            if (prioritized) {
                mURLDownloads.addFirst(download);
            } else {
                mURLDownloads.addLast(download);
            }
            // Posts another task. Nothing starts if the running list is already at the limit.
            startNextDownload();
        });
    }

    public void cancelDownload(final @NonNull URLDownload download)
    {
        mBackgroundExecutor.execute(() -> {
            // Both clients are checked because the download's call may have been made by either.
            // Calls are matched by comparing their request tag with the download.
            OkHttpClient[] httpClients =  {mDefaultHttpClient, mAppdataHttpClient};

            for (OkHttpClient client : httpClients) {
                cancelCalls(download, client.dispatcher().queuedCalls());
                cancelCalls(download, client.dispatcher().runningCalls());
            }

            Log.debug("Canceling download for URL: " + download.getURL());

            mRunningURLDownloads.remove(download);
            mURLDownloads.remove(download);
        });
    }

    private static void cancelCalls(final @NonNull URLDownload download, @NonNull List<Call> calls)
    {
        for (Call call : calls) {
            Object tag = call.request().tag();
            if (tag != null && tag.equals(download)) {
                call.cancel();
            }
        }
    }

    @Override
    public synchronized void cancelAllDownloads()
    {
        mBackgroundExecutor.execute(() -> {
            // Snapshots are taken and the lists cleared before canceling, so cancellations act on
            // downloads that are no longer queued.
            ArrayList<URLDownload> triggeredDownloads = new ArrayList<URLDownload>(mURLDownloads);
            ArrayList<URLDownload> runningDownloads = new ArrayList<URLDownload>(mRunningURLDownloads);

            mURLDownloads.clear();
            mRunningURLDownloads.clear();

            for (URLDownload runningDownload : runningDownloads) {
                runningDownload.cancel();
            }

            for (URLDownload triggeredDownload : triggeredDownloads) {
                triggeredDownload.cancel();
            }
        });
    }

    private synchronized void startNextDownload()
    {
        mBackgroundExecutor.execute(() -> {
            // Each pass starts at most one download and then posts itself again. For example, with
            // a limit of 10, 3 running and 5 pending, five passes start all five and the sixth
            // finds the deque empty.
            if (mRunningURLDownloads.size() < mMaxConcurrency) {
                URLDownload download = mURLDownloads.pollFirst();
                if (download != null) {
                    // A canceled entry is dropped and the next one is tried right away.
                    if (download.isCanceled()) {
                        startNextDownload();
                        return;
                    } else {
                        Request request = RequestFactory.createRequest(download);

                        // The download counts toward the limit from this point, before its call is
                        // enqueued.
                        mRunningURLDownloads.add(download);
                        download.setQueue(this);

                        // Hosts ending in either appdata suffix use the pinned client. All others
                        // use the default client.
                        OkHttpClient client = isAppdataUrl(download.getURL()) ? mAppdataHttpClient : mDefaultHttpClient;

                        // The derived client comes from newBuilder, so the shared client stays
                        // unchanged. Timeouts are overridden only when the download has custom
                        // ones.
                        if (download.needsCustomClient()) {
                            OkHttpClient.Builder clientBuilder = client.newBuilder();

                            if (download.hasCustomTimeout()) {
                                clientBuilder.connectTimeout(download.getConnectTimeout(), TimeUnit.MILLISECONDS)
                                    .readTimeout(download.getReadTimeout(), TimeUnit.MILLISECONDS)
                                    .callTimeout(download.getCallTimeout(), TimeUnit.MILLISECONDS);
                            }

                            client = clientBuilder.build();
                        }
                        Log.debug("Starting download for URL: " + download.getURL());

                        download.notifyListenerOnStart();
                        download.markDownloadStartTime();

                        // CallbackProcessor handles the response and calls onDownloadCompleted on
                        // this queue when it is done.
                        client.newCall(request).enqueue(new CallbackProcessor(download, this));
                        // Tries to fill another free slot.
                        startNextDownload();
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadCompleted(final @NonNull URLDownload download)
    {
        mBackgroundExecutor.execute(() -> {
            // Frees the slot and starts the next pending download.
            mRunningURLDownloads.remove(download);
            startNextDownload();
        });
    }

    private static boolean isAppdataUrl(@NonNull URL url)
    {
        String host = url.getHost();
        // This is a suffix test, so a subdomain such as cdn.appdata.example also matches.
        return host.endsWith("appdata.example") || host.endsWith("appdata-app.example");
    }

    public void setMaxConcurrentDownloads(final int max)
    {
        // Values below 1 are rejected with a warning and the current limit is kept.
        if (max >= 1) {
            mMaxConcurrency = max;
        } else {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue");
        }
    }

    @NonNull
    @Override
    public UrlDownloadFactory getUrlDownloadFactory()
    {
        return mUrlDownloadFactory;
    }

    @NonNull
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("URLDownloadQueue{");
        sb.append("mURLDownloads=").append(mURLDownloads);
        sb.append(", mRunningURLDownloads=").append(mRunningURLDownloads);
        sb.append(", mName='").append(mName).append('\'');
        sb.append(", mOkHttpClient=").append(mDefaultHttpClient);
        sb.append(", mUrlDownloadFactory=").append(mUrlDownloadFactory);
        sb.append(", mMaxConcurrency=").append(mMaxConcurrency);
        sb.append('}');
        return sb.toString();
    }

    @NonNull
    @Override
    public Single<OkHttpClient> getAppdataHttpClient()
    {
        // SingleSubject caches its value, so subscribers that arrive after the client is built
        // still receive it.
        return mAppdataHttpClientSingle;
    }
}
