/*
 * Wraps one WebView, optionally a NestedScrollWebView, with JavaScript on, zoom off, focus allowed
 * and no horizontal scrollbar. Page and chrome events are forwarded to one WebViewClient, and
 * bridge messages to a JavascriptInterface. Double taps go to an optional DoubleTapListener.
 * Console messages are relabelled with a short source name and line before forwarding.
 * configureWebViewClients replaces the empty chrome client installed at construction.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Abstraction for a WebView that presents ad content.
 */
public class WebViewWrapper {
    /**
     * Receives the events of the wrapped WebView.
     *
     * Methods in this interface may be called from other threads besides the main thread
     */
    public interface WebViewClient {
        boolean shouldOverrideUrlLoading(View view, String url);
        WebResourceResponse shouldInterceptRequest(WebView view, String url);
        void onPageFinished(View view, String url);
        void onProgressChanged(View view, int progress);
        void onReceivedError(View view, int errorCode, String description, String failingUrl);
        void onConsoleMessage(View view, String message);
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView();
    }

    public interface JavascriptInterface {
        void messageReceived(String messageName, String parameter, String objectAsJson);
    }

    private final WebView mWebView;
    private final String mBasePath;
    /**
     * While null, touch events are not fed to the gesture detector; dispose clears it.
     */
    private DoubleTapListener mDoubleTapListener;

    public WebViewWrapper(final Context context,
                          final String basePath) {
        // Defaults to the non-scrollable plain WebView.
        this(context, basePath, false);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Returns the script's result asynchronously to the callback, unlike the one-argument
        // form.
        mWebView.evaluateJavascript(script, callback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(final Context context,
                          final String basePath,
                          boolean scrollable) {
        mBasePath = basePath;
        // Both branches install the same touch override. The detector is fed only while a listener
        // is set, and super's result is always returned, so normal touch handling is unchanged.
        if (scrollable) {
            mWebView = new NestedScrollWebView(context) {
                // Each view gets its own detector, and its DoubleTapGestureListener reads the
                // wrapper's current mDoubleTapListener.
                private GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent motionEvent) {
                    if (null != mDoubleTapListener) {
                        mGestureDetector.onTouchEvent(motionEvent);
                    }
                    return super.onTouchEvent(motionEvent);
                }
            };
        } else {
            mWebView = new WebView(context) {
                private GestureDetector mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent motionEvent) {
                    if (null != mDoubleTapListener) {
                        mGestureDetector.onTouchEvent(motionEvent);
                    }
                    return super.onTouchEvent(motionEvent);
                }
            };
        }
        // Needed for javascript: URLs and the bridge set up in configureJavascriptInterface.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Placeholder chrome client until configureWebViewClients installs the forwarding one.
        configureWebChromeClient();
    }

    public void dispose() {
        mDoubleTapListener = null;
        // Only stops the current load; the WebView is not destroyed and stays usable.
        mWebView.stopLoading();
    }

    public void evaluateJavascript(String javascript) {
        // Runs the script by loading a javascript: URL, giving no result; for example, "f()"
        // becomes "javascript:f()".
        mWebView.loadUrl("javascript:" + javascript);
    }

    public WebView getView() {
        return mWebView;
    }

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final JavascriptInterface jsInterface) {
        // Page scripts call messageReceived on this object under a fixed global name. Android
        // invokes annotated bridge methods on a background thread, as the WebViewClient comment
        // warns.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @android.webkit.JavascriptInterface
            @Override
            public void messageReceived(String actionName, String parameters, String objectAsJson) {
                jsInterface.messageReceived(actionName, parameters, objectAsJson);
            }
        }, "RichieAndroidJSI");
    }

    public void configureWebViewClients(final WebViewClient client) {
        // Only these four callbacks are forwarded; all others keep the platform default behaviour.
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView load the request itself.
                if (url == null) {
                    // The url may be null in some circumstances
                    return null;
                }

                return client.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Passes the wrapper's own view. Returning true marks the message as handled, so
                // the platform does not also log it.
                postConsoleMessage(WebViewWrapper.this.mWebView, msg.message(), msg.lineNumber(), msg.sourceId(), client);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                client.onProgressChanged(view, newProgress);
            }

            @Override
            public void onHideCustomView() {
                client.onHideCustomView();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                client.onShowCustomView(view, callback);
            }

        });
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void refresh() {
        mWebView.reload();
    }

    private void configureWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
    }

    private void postConsoleMessage(View view, String msg, int line, String sourceId, WebViewClient client) {
        String prettySourceId;
        if (TextUtils.isEmpty(sourceId)) {
            prettySourceId = "UNKNOWN";
        } else {
            String[] parts;
            try {
                if (mBasePath != null) {
                    // split takes a regular expression, so the base path is used as a pattern. A
                    // bad pattern, or a source that splits to an empty array such as "/", lands in
                    // the catch and keeps the full source id.
                    parts = sourceId.split(mBasePath + "/");
                } else {
                    // With no base path, only the last path segment is kept, for example
                    // "main.js".
                    parts = sourceId.split("/");
                }
                prettySourceId = parts[parts.length - 1];
            } catch (Exception e) {
                // string didn't split into parts, keep the source id as it is
                prettySourceId = sourceId;
            }
        }
        client.onConsoleMessage(view,"[" + prettySourceId + ":" + line + "] " + msg);
    }

    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Private, so only the wrapper creates it; as an inner class it reads the wrapper's
         * listener field.
         */
        private DoubleTapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // Reports the double tap as consumed only when a listener received it.
            if (null != mDoubleTapListener) {
                mDoubleTapListener.onDoubleTap(motionEvent);
                return true;
            }
            return false;
        }
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        // Passing null stops touch events reaching the gesture detector.
        mDoubleTapListener = doubleTapListener;
    }
}
