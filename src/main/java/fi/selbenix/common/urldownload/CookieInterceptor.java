/*
 * Adds stored cookies to each outgoing request and collects the cookies its response sets. Cookies
 * live in a list in memory; persistent ones are also written to SharedPreferences as
 * "<url>\n<cookie>" under a key built from name, domain and path, and the constructor reloads
 * them. Any two cookies with the same name, domain and path replace each other. intercept is
 * synchronized, so requests through one instance take turns with the list.
 */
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
 * SharedPreferences, keyed by name, domain and path.
 */
public class CookieInterceptor implements Interceptor {

    /**
     * Shared by every request through this interceptor and changed during intercept.
     */
    private final List<CookieWithURL> mCookies;
    private final SharedPreferences sharedPreferences;

    public CookieInterceptor(Context context) {
        // The constructor parses every stored entry, keeps live cookies in memory, and deletes
        // expired ones from storage.
        sharedPreferences = context.getSharedPreferences("CookieInterceptorStorage", Context.MODE_PRIVATE);

        // Each time constructed, remove expired cookies.

        long now = System.currentTimeMillis();
        ArrayList<CookieWithURL> collectedCookies = new ArrayList<>();
        ArrayList<CookieWithURL> expiredCookies = new ArrayList<>();
        Map<String, ?> allEntries = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Log.debug("map value: " + entry.getKey() + ": " + entry.getValue().toString());
            // The value is "<url it came from>\n<cookie>".
            String value = entry.getValue().toString();
            // Entries without the newline separator, with an unparsable URL, or with an unparsable
            // cookie are skipped and stay in storage.
            int separator = value.indexOf('\n');
            if (separator < 0) continue;
            HttpUrl url = HttpUrl.parse(value.substring(0, separator));
            if (url == null) continue;
            Cookie cookie;
            try {
                cookie = Cookie.parse(url, value.substring(separator + 1));
                if (cookie == null) continue;
            } catch (Exception e) {
                Log.error("Could not parse previously set cookie", e);
                continue;
            }
            // Only cookies that expire after now are loaded; one expiring exactly now counts as
            // expired.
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
                // Expired entries are deleted under the same key format that persistCookies
                // writes.
                editor.remove(storageKey(cwu.cookie));
            }
            // apply writes in the background, so this constructor never waits on the disk.
            editor.apply();
        }

        mCookies = collectedCookies;
    }

    /**
     * Replaces any cookie with the same name, domain and path and then appends the new one, so a
     * list never holds two cookies with that key.
     */
    private void addCookie(Cookie cookie, HttpUrl url) {
        // Check if such a cookie already exists, and remove it. If it's the same, we'll set it back again.

        ArrayList<CookieWithURL> cookiesToRemove = new ArrayList<>();
        for (CookieWithURL cwu : mCookies) {
            Cookie existingCookie = cwu.cookie;
            // A cookie "sid" for domain "example.com" and path "/" replaces an older "sid" on that
            // domain and path, while "sid" on path "/app" stays.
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
        mCookies.add(new CookieWithURL(cookie, url));
        Log.debug("Collected cookie: " + cookie.toString());
    }

    /**
     * Every cookie currently in the list is written or removed; keys of cookies already dropped
     * from the list are not touched here.
     */
    private void persistCookies() {
        // Store each persistent cookie keyed by its name, domain and path, with the URL it was
        // received from
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (CookieWithURL cwu : mCookies) {
            // Session cookies stay in memory only.
            if (cwu.cookie.persistent()) {
                editor.putString(storageKey(cwu.cookie), cwu.url.url().toString() + "\n" + cwu.cookie.toString());
            } else {
                // A session cookie removes any persistent cookie stored earlier under the same
                // key.
                editor.remove(storageKey(cwu.cookie));
            }
        }
        editor.apply();
    }

    private static String storageKey(Cookie cookie) {
        // For example "sid;example.com;/".
        return cookie.name() + ";" + cookie.domain() + ";" + cookie.path();
    }

    private void removeCookie(CookieWithURL cookie) {
        mCookies.remove(cookie);
    }

    /**
     * Returns the live list itself, so later changes made by intercept show through it.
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
            // Cookies are dropped once their expiry time is earlier than now; a cookie at exactly
            // now is still sent.
            if (cwu.cookie.expiresAt() < now) {
                cookiesToRemove.add(cwu);
            } else {
                // Matching uses the cookie's own domain, path and secure rules against the request
                // URL.
                if (cwu.cookie.matches(originalRequest.url())) {
                    cookiesToAdd.add(cwu.cookie);
                }
            }
        }
        if (cookiesToRemove.size() > 0) {
            for (CookieWithURL cwu : cookiesToRemove) {
                removeCookie(cwu);
            }
            // Only written when something expired, so unchanged lists cost no storage write.
            persistCookies();
        }
        Response response;
        if (cookiesToAdd.size() > 0) {
            Request.Builder requestBuilder = originalRequest.newBuilder();
            StringBuilder cookieHeader = new StringBuilder();
            for (Cookie cookie : cookiesToAdd) {
                String value = cookie.name() + "=" + cookie.value();
                // All cookies go in one joined Cookie header.
                if (cookieHeader.length() > 0) cookieHeader.append("; ");
                cookieHeader.append(value);
                Log.verbose("Will add: " + value + " to " + originalRequest.url().url().toString());
            }
            // All matching cookies go in a single header, e.g. "a=1; b=2".
            requestBuilder.addHeader("Cookie", cookieHeader.toString());
            response = chain.proceed(requestBuilder.build());
        } else {
            response = chain.proceed(originalRequest);
        }

        List<String> cookieValues = response.headers("Set-Cookie");
        boolean hasCookiesToCollect = false;
        for (String value : cookieValues) {
            Cookie cookie;
            try {
                // Cookies are parsed against the original request URL, which sets their default
                // domain and path.
                cookie = Cookie.parse(originalRequest.url(), value);
                if (cookie == null) continue;
            } catch (Exception e) {
                Log.error("Could not parse received cookie", e);
                continue;
            }
            // Each accepted cookie is stored with the request URL, so its reloaded form parses
            // against the same URL.
            addCookie(cookie, originalRequest.url());
            hasCookiesToCollect = true;
        }
        if (hasCookiesToCollect) {
            // Only written when the response set at least one valid cookie.
            persistCookies(); // Write cookies to shared preferences
        }

        return response;
    }
}
