/*
 * Wraps a WebView for the app's own MRAID pages and forwards its page events and script messages
 * to one replaceable Listener. Messages from the page's JavaScript interface are posted to the
 * main looper, and onMessage dispatches them by name. UI messages go straight to the listener,
 * while persisted-parameter and native-request messages go to a RichieMraidEventProcessor whose
 * replies are evaluated back in the page. After dispose the listener is cleared, and late messages
 * and replies are dropped.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

/**
 * A web view for the app's own MRAID pages (paywall, consent). The page's script talks to the
 * app through RichieAndroidJSI.messageReceived(name, parameter, json): "close", "openSignIn",
 * "setSwipingEnabled" (parameter "true"/"false"), "setConsent" (json), "event" (parameter: event
 * name, json: data), "openUrl" (parameter: url), and the persisted-parameter and native-request
 * messages of RichieMraidEventProcessor.
 */
public class MraidWebViewWrapper {

    public interface Listener {
        boolean contentInterceptedByClient(String url);

        void onClose();

        void onConsoleMessage(String logMessage);

        void onEventReceived(String event, String data);

        void onHideCustomView();

        void onLinkClicked(String url);

        void onOpenSignIn();

        void onProgressChanged(WebView view, int progress);

        void onSetSwipingEnabled(boolean isEnabled);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        /**
         * firstLoad is true for the first page that finishes loading.
         */
        void onWebViewLoaded(boolean firstLoad);

        WebResourceResponse shouldInterceptRequest(WebView view, String url);

        boolean skipOverrideUrlLoading(View webView, String url);

        void onSetConsent(String consentJson);
    }

    private final WebViewWrapper mWrapper;
    /** Persisted parameters and native requests; this wrapper sends no analytics. */
    private final RichieMraidEventProcessor mDataProcessor;
    /**
     * Bound to the main looper so each script message is handled on the main thread, in the order
     * it was posted.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    /**
     * False until the first onPageFinished, so only that call reports firstLoad as true.
     */
    private boolean mHasLoaded;
    private boolean mDisposed;

    public MraidWebViewWrapper(Context context, KeyValueStore globalParameters, IUrlDownloadQueue nativeRequestQueue) {
        mWrapper = WebViewWrapperFactory.webViewWrapper(context, null);
        mDataProcessor = new RichieMraidEventProcessor(null, globalParameters, new MraidNativeRequest(nativeRequestQueue));
        // WebView calls JavaScript interface methods on a background thread; posting moves each
        // message to the main thread, where onMessage also checks mDisposed.
        mWrapper.configureJavascriptInterface((name, parameter, json) ->
                mMainThreadHandler.post(() -> onMessage(name, parameter, json)));
        mWrapper.configureWebViewClients(new WebViewWrapper.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // Read once into a local so a concurrent dispose cannot null it between the
                // checks. With no listener, or when the listener asks to skip, false lets the
                // WebView load the URL itself; otherwise the URL is consumed, either by the client
                // or as a link click.
                Listener listener = mListener;
                if (listener == null || listener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }
                if (listener.contentInterceptedByClient(url)) {
                    return true;
                }
                listener.onLinkClicked(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Listener listener = mListener;
                // Returning null lets the WebView fetch the resource normally.
                return listener == null ? null : listener.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(View view, String url) {
                boolean firstLoad = !mHasLoaded;
                mHasLoaded = true;
                if (mListener != null) {
                    mListener.onWebViewLoaded(firstLoad);
                }
            }

            @Override
            public void onProgressChanged(View view, int progress) {
                if (mListener != null) {
                    // The cast relies on the wrapper's view being a WebView.
                    mListener.onProgressChanged((WebView) view, progress);
                }
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (mListener != null) {
                    mListener.onHideCustomView();
                }
            }
        });
    }

    public WebView getWebView() {
        return mWrapper.getView();
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void dispose() {
        // The flags are set before the wrapper is disposed, so messages still queued on the
        // handler and native answers still in flight are ignored.
        mDisposed = true;
        mListener = null;
        mWrapper.dispose();
    }

    private void onMessage(String name, String parameter, String json) {
        Listener listener = mListener;
        // Messages without a name, or arriving with no listener or after dispose, are dropped.
        if (mDisposed || listener == null || name == null) {
            return;
        }
        switch (name) {
            case "close":
                listener.onClose();
                break;
            case "openSignIn":
                listener.onOpenSignIn();
                break;
            case "setSwipingEnabled":
                // Only "true", in any letter case, enables swiping; null or any other text
                // disables it.
                listener.onSetSwipingEnabled(Boolean.parseBoolean(parameter));
                break;
            case "setConsent":
                listener.onSetConsent(json);
                break;
            case "event":
                listener.onEventReceived(parameter, json);
                break;
            case "openUrl":
                listener.onLinkClicked(parameter);
                break;
            case "setPersistedParameter":
            case "getPersistedParameter":
            // Only these three go to the processor, so its "notification" analytics path, built
            // here without an uploader, is never reached from this page.
            case "nativeRequest":
                handleDataMessage(name, parameter, json);
                break;
            default:
                // Other names, "notification" among them, are only logged.
                Log.debug("Unknown message from page: " + name);
                break;
        }
    }

    private void handleDataMessage(String name, String callbackId, String json) {
        // The parameter serves as the script's callback id; without one the processor sends no
        // reply.
        mDataProcessor.processMessage(name, callbackId, json, script -> {
            // Native request answers can arrive after dispose, so the script runs only while the
            // wrapper has not been disposed.
            if (!mDisposed) {
                mWrapper.evaluateJavascript(script, null);
            }
        });
    }
}
