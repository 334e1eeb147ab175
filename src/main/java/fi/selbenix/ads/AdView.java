package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import fi.selbenix.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one downloaded ad package (its index page with the MRAID script) in a web view, and tells
 * its callbacks when the ad appears, disappears, or is disposed of without ever having appeared.
 */
public class AdView extends FrameLayout {

    public interface ViewDidAppearCallback {
        void viewDidAppear();
    }

    public interface ViewDidNotAppearCallback {
        void viewDidNotAppear();
    }

    public interface ViewDidDisappearCallback {
        void viewDidDisappear();
    }

    private final List<ViewDidAppearCallback> mAppearCallbacks = new ArrayList<>();
    private final List<ViewDidNotAppearCallback> mNotAppearCallbacks = new ArrayList<>();
    private final List<ViewDidDisappearCallback> mDisappearCallbacks = new ArrayList<>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private WebViewWrapper mWebViewWrapper;
    private boolean mHasAppeared;
    private boolean mDisposed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Loads the flight's ad. userInfo (what the slot listener got with the flight) is not used by
     * the ads shown here.
     */
    public void configure(SlotAdFlight slotAdFlight, final String userInfo) {
        final Ad ad = slotAdFlight.getAd();
        final AdManager adManager = ad.getAdManager();
        if (adManager != null) {
            adManager.registerAdView(this, ad.getIdentifier());
        }
        mWebViewWrapper = WebViewWrapperFactory.webViewWrapper(getContext(), ad.getDir().getAbsolutePath());
        final WebViewWrapper wrapper = mWebViewWrapper;
        // The ad is a local package, which newer WebViews do not open unless allowed.
        wrapper.getView().getSettings().setAllowFileAccess(true);
        final RichieMraidEventProcessor processor = adManager == null ? null : adManager.getEventProcessor();
        wrapper.configureJavascriptInterface((messageName, parameter, objectAsJson) -> {
            if (processor == null) {
                return;
            }
            // Script calls arrive on a WebView thread; the answers go back on the main thread.
            mMainThreadHandler.post(() -> processor.processMessage(messageName, parameter, objectAsJson,
                    script -> { if (!mDisposed) wrapper.evaluateJavascript(script, null); }));
        });
        addView(wrapper.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wrapper.loadUrl("file://" + ad.getLocalIndex().getAbsolutePath());
        Log.debug("Showing " + ad);
    }

    public void addViewDidAppearCallback(ViewDidAppearCallback callback) {
        mAppearCallbacks.add(callback);
    }

    public void addViewDidNotAppearCallback(ViewDidNotAppearCallback callback) {
        mNotAppearCallbacks.add(callback);
    }

    public void addViewDidDisappearCallback(ViewDidDisappearCallback callback) {
        mDisappearCallbacks.add(callback);
    }

    public void didAppear() {
        if (mDisposed) {
            return;
        }
        mHasAppeared = true;
        if (mWebViewWrapper != null) {
            mWebViewWrapper.evaluateJavascript("window.mraid && mraid.richie && mraid.richie.setViewable(true);", null);
        }
        for (ViewDidAppearCallback callback : new ArrayList<>(mAppearCallbacks)) {
            callback.viewDidAppear();
        }
    }

    public void didDisappear() {
        if (mDisposed) {
            return;
        }
        if (mWebViewWrapper != null) {
            mWebViewWrapper.evaluateJavascript("window.mraid && mraid.richie && mraid.richie.setViewable(false);", null);
        }
        for (ViewDidDisappearCallback callback : new ArrayList<>(mDisappearCallbacks)) {
            callback.viewDidDisappear();
        }
    }

    /**
     * An ad disposed of without having appeared counts as not displayed.
     */
    public void dispose() {
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        if (!mHasAppeared) {
            for (ViewDidNotAppearCallback callback : new ArrayList<>(mNotAppearCallbacks)) {
                callback.viewDidNotAppear();
            }
        }
        if (mWebViewWrapper != null) {
            mWebViewWrapper.dispose();
            removeView(mWebViewWrapper.getView());
            mWebViewWrapper = null;
        }
        mAppearCallbacks.clear();
        mNotAppearCallbacks.clear();
        mDisappearCallbacks.clear();
    }
}
