package fi.selbenix.common.urldownload;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.Cookie;
import fi.selbenix.okhttp3.HttpUrl;
import fi.selbenix.okhttp3.Interceptor;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cookie store built as an interceptor. It keeps cookies in memory and persistent ones in
 * SharedPreferences, keyed by the URL they came from.
 */
public class CookieInterceptor implements Interceptor {

    private final List<CookieWithURL> mCookies;
    private final SharedPreferences sharedPreferences;

    /**
     * Loads stored cookies and deletes expired ones from storage. Entries whose key is not a URL,
     * or whose value fails to parse, are skipped but stay in storage.
     */
    public CookieInterceptor(Context context) {
        sharedPreferences = context.getSharedPreferences("CookieInterceptorStorage", Context.MODE_PRIVATE);

        // Each time constructed, remove expired cookies.

        long now = System.currentTimeMillis();
        ArrayList<CookieWithURL> collectedCookies = new ArrayList<>();
        ArrayList<CookieWithURL> expiredCookies = new ArrayList<>();
        Map<String, ?> allEntries = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Log.debug("map value: " + entry.getKey() + ": " + entry.getValue().toString());
            HttpUrl url = HttpUrl.parse(entry.getKey());
            if (url == null) continue;
            Cookie cookie;
            try {
                // A non-string value makes the cast throw, which the catch below turns into a
                // skip.
                cookie = Cookie.parse(url, (String) entry.getValue());
                if (cookie == null) continue;
            } catch (Exception e) {
                Log.error("Could not parse previously set cookie", e);
                continue;
            }
            if (cookie.expiresAt() > now) {
                collectedCookies.add(new CookieWithURL(cookie, url));
                Log.debug("Loaded cookie: " + cookie.toString());
            } else {
                expiredCookies.add(new CookieWithURL(cookie, url));
            }
        }

        if (expiredCookies.size() > 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (CookieWithURL cwu : expiredCookies) {
                editor.remove(cwu.url.url().toString());
            }
            editor.apply();
        }

        mCookies = collectedCookies;
    }

    private void addCookie(Cookie cookie, HttpUrl url) {
        // Check if such a cookie already exists, and remove it. If it's the same, we'll set it back again.

        ArrayList<CookieWithURL> cookiesToRemove = new ArrayList<>();
        for (CookieWithURL cwu : mCookies) {
            Cookie existingCookie = cwu.cookie;
            if (existingCookie.name().equals(cookie.name())
                    && existingCookie.domain().equals(cookie.domain())
                    && existingCookie.path().equals(cookie.path())) {
                cookiesToRemove.add(cwu);
            }
        }
        for (CookieWithURL cwu : cookiesToRemove) {
            Log.debug("Removing existing cookie " + cwu.cookie.toString());
            removeCookie(cwu);
        }
        // An existing cookie is matched by name, domain and path only; the URL it came from is not
        // compared.
        mCookies.add(new CookieWithURL(cookie, url));
        Log.debug("Collected cookie: " + cookie.toString());
    }

    private void persistCookies() {
        // Store each persistent cookie keyed by the URL it was received from
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (CookieWithURL cwu : mCookies) {
            // Session cookies stay in memory only. When several persistent cookies share one URL
            // key, the last one in the list is the one stored.
            if (cwu.cookie.persistent()) {
                editor.putString(cwu.url.url().toString(), cwu.cookie.toString());
            }
        }
        editor.apply();
    }

    private void removeCookie(CookieWithURL cookie) {
        mCookies.remove(cookie);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CookieWithURL> getCookies() {
        return mCookies;
    }

    // Add the stored cookies that match the request URL, and collect the cookies set by the response.

    public synchronized Response intercept(Interceptor.Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        long now = System.currentTimeMillis();

        ArrayList<Cookie> cookiesToAdd = new ArrayList<>();
        ArrayList<CookieWithURL> cookiesToRemove = new ArrayList<>();
        for (CookieWithURL cwu : mCookies) {
            // A cookie that expires exactly now is still sent.
            if (cwu.cookie.expiresAt() < now) {
                cookiesToRemove.add(cwu);
            } else {
                if (cwu.cookie.matches(originalRequest.url())) {
                    cookiesToAdd.add(cwu.cookie);
                }
            }
        }
        if (cookiesToRemove.size() > 0) {
            for (CookieWithURL cwu : cookiesToRemove) {
                removeCookie(cwu);
            }
            persistCookies();
        }
        Response response;
        if (cookiesToAdd.size() > 0) {
            Request.Builder requestBuilder = originalRequest.newBuilder();
            for (Cookie cookie : cookiesToAdd) {
                String value = cookie.name() + "=" + cookie.value();
                // Each cookie goes in its own Cookie header rather than one joined header.
                requestBuilder.addHeader("Cookie", value);
                Log.verbose("Will add: " + value + " to " + originalRequest.url().url().toString());
            }
            response = chain.proceed(requestBuilder.build());
        } else {
            response = chain.proceed(originalRequest);
        }

        List<String> cookieValues = response.headers("Set-Cookie");
        boolean hasCookiesToCollect = false;
        for (String value : cookieValues) {
            Cookie cookie;
            try {
                // Response cookies are parsed against the original request URL, which gives their
                // default domain and path.
                cookie = Cookie.parse(originalRequest.url(), value);
                if (cookie == null) continue;
            } catch (Exception e) {
                Log.error("Could not parse received cookie", e);
                continue;
            }
            addCookie(cookie, originalRequest.url());
            hasCookiesToCollect = true;
        }
        if (hasCookiesToCollect) {
            persistCookies(); // Write cookies to shared preferences
        }

        return response;
    }
}
