/*
 * Connects the app to Sentry crash reporting and reads version details from the installed package.
 * setUpCrashReportSystem initializes Sentry with the DSN from LibraryDeployment and a release name
 * built from getClientVersion, tags events with the package name, and installs
 * LibrarianErrorReporter into RichieErrorReporting so shared code reports through reportError.
 * reportError logs locally first, then sends to Sentry, and swallows any exception Sentry throws.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.kymensanomat.android.R;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;

import io.sentry.Scope;
import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.util.ArrayList;
import java.util.Arrays;

public class Librarian {

    private Librarian() {}

    /**
     * An exception thrown by Sentry here is caught, so callers can add breadcrumbs before or
     * without setup.
     */
    public static void addBreadcrumb(@NonNull String message) {
        try {
            Sentry.addBreadcrumb(message);
        } catch (Exception error) {
            // Failing to add a breadcrumb is ignored
        }
    }

    @NonNull
    public static String getAuthorizationIdentifier(@NonNull Context context) {
        return context.getResources().getString(R.string.m_authorization_identifier);
    }

    /**
     * Returns versionCode as text; if the package lookup fails, the failure is reported and "1" is
     * returned instead.
     */
    @NonNull
    public static String getBuildVersion(@NonNull Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException error) {
            reportError("could not get package info", error);
            return "1";
        }
    }

    /**
     * Returns versionName, or "1.0" when the lookup fails; e.g. versionName "3.2" makes the
     * release "standalone-android-3.2" in setUpCrashReportSystem.
     */
    @NonNull
    public static String getClientVersion(@NonNull Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException error) {
            reportError("could not get package info", error);
            return "1.0";
        }
    }

    public static void reportError(@NonNull String message, @Nullable Throwable error) {
        reportError(message, error, null, null);
    }

    public static void setUpCrashReportSystem(@NonNull Application application) {
        // The release string is computed before init so the options lambda can capture it.
        String release = "standalone-android-" + getClientVersion(application);

        SentryAndroid.init(application, (SentryAndroidOptions options) -> {
            options.setDsn(LibraryDeployment.getSentryId(application));
            options.setEnableAutoSessionTracking(true);
            options.setRelease(release);
        });

        // Set after init so the tag attaches to the initialized client and appears on later
        // events.
        Sentry.setTag("packageName", application.getPackageName());

        // From here on, errors raised through RichieErrorReporting reach Sentry via
        // Librarian.reportError.
        RichieErrorReporting.INSTANCE.configure(new LibrarianErrorReporter());
    }

    public static void reportError(@NonNull String message,
                                   @Nullable Throwable throwable,
                                   @Nullable String contextTitle,
                                   @Nullable Object context) {
        // Logging happens before the Sentry call, so the local log is written even if Sentry is
        // unavailable.
        Log.error(message, throwable);

        try {
            Sentry.withScope((Scope scope) -> {
                // The fingerprint is the message plus a fixed marker, so events with the same
                // message group together regardless of stack trace.
                Sentry.setFingerprint(new ArrayList<>(Arrays.asList(new String[]{message, "202108.10"})));
                // Context is attached only when both the title and the object are given; either
                // one alone is dropped.
                if (contextTitle != null && context != null) {
                    scope.setContexts(contextTitle, context);
                }
                // A throwable is sent as an exception with its stack; without one, only the
                // message text is captured.
                if (throwable != null) {
                    Sentry.captureException(throwable);
                } else {
                    Sentry.captureMessage(message);
                }
            });
        } catch (Exception exception) {
            // Error reporting doesn't work, ignore
        }
    }

    // Implement ErrorReporting

    public static class LibrarianErrorReporter implements ErrorReporting {
        /**
         * Private, so only Librarian creates it, in setUpCrashReportSystem.
         */
        private LibrarianErrorReporter() {}

        @Override
        public void addBreadcrumb(@NonNull String message) {
            Librarian.addBreadcrumb(message);
        }

        @Override
        public void sendErrorReport(@NonNull Throwable throwable) {
            // A throwable without a message is reported under its class name, e.g.
            // "java.lang.NullPointerException".
            String message = throwable.getMessage();
            if (message == null) {
                message = throwable.getClass().getName();
            }

            Librarian.reportError(message, throwable);
        }

        @Override
        public void sendErrorReport(@NonNull Throwable throwable,
                                    String contextTitle,
                                    Object context) {
            String message = throwable.getMessage();

            Librarian.reportError(message, throwable, contextTitle, context);
        }

        @Override
        public void sendErrorReport(@NonNull String message) {
            // Passing null sends a plain message event rather than an exception.
            Librarian.reportError(message, null);
        }

        @Override
        public void sendErrorReport(@NonNull String message,
                                    String contextTitle,
                                    Object context) {
            Librarian.reportError(message, null, contextTitle, context);
        }
    }
}
