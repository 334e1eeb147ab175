/*
 * Supplies the Sentry options for Android initialization: the DSN looked up for the application
 * through LibraryDeployment, automatic session tracking, and the release name taken from the given
 * version string.
 */
package fi.selbenix.maggio.library;

import android.app.Application;

import androidx.annotation.NonNull;

import io.sentry.Sentry;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;

public final class SentryOptionsConfigurator implements Sentry.OptionsConfiguration {

    @NonNull
    public final Application application;
    @NonNull
    public final String versionName;

    public SentryOptionsConfigurator(@NonNull final Application application, @NonNull final String versionName) {
        this.application = application;
        this.versionName = versionName;
    }

    @Override
    public final void configure(@NonNull final SentryOptions options) {
        // The cast throws ClassCastException unless Sentry passes Android options, so this
        // configuration only fits Android initialization.
        SentryAndroidOptions androidOptions = (SentryAndroidOptions) options;

        androidOptions.setDsn(LibraryDeployment.getSentryId(application));
        androidOptions.setEnableAutoSessionTracking(true);
        androidOptions.setRelease(versionName);
    }
}
