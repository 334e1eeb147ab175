package fi.selbenix.ads;

/**
 * The object page scripts reach as RichieAndroidJSI. Implementations must mark messageReceived
 * with @android.webkit.JavascriptInterface, since WebView exposes only marked methods.
 */
public interface WebViewJavascriptInterface {
    void messageReceived(String actionName, String parameters, String objectAsJson);
}
