/*
 * Creates WebViewWrappers, non-scrollable unless asked, and applies the process-wide custom user
 * agent when one is set.
 */
package fi.selbenix.ads;

import android.content.Context;

public class WebViewWrapperFactory {
    public static WebViewWrapper webViewWrapper(Context context, String baseUrl) {
        return webViewWrapper(context, baseUrl, false);
    }

    public static WebViewWrapper webViewWrapper(Context context, String baseUrl, boolean scrollable) {
        WebViewWrapper wrapper = new WebViewWrapper(context, baseUrl, scrollable);

        String userAgent = CustomWebViewUserAgentHolder.INSTANCE.customWebViewUserAgent();
        // When no custom agent is set, the WebView keeps its default user agent string.
        if (null != userAgent) {
            wrapper.getView().getSettings().setUserAgentString(userAgent);
        }

        return wrapper;
    }
}
