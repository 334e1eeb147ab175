/*
 * Reports one error to Sentry when run as a scope callback. It sets a fingerprint, attaches an
 * optional named context to the given scope, and captures either the throwable or, if there is
 * none, the message. The fields are fixed at construction, so each instance describes a single
 * report.
 */
package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;

public final class ErrorReportScopeCallback implements ScopeCallback {

    @NonNull
    public final String message;
    @Nullable
    public final String contextName;
    @Nullable
    public final Object contextValue;
    @Nullable
    public final Throwable throwable;

    public ErrorReportScopeCallback(@NonNull final String message, @Nullable final String contextName, @Nullable final Object contextValue, @Nullable final Throwable throwable) {
        this.message = message;
        this.contextName = contextName;
        this.contextValue = contextValue;
        this.throwable = throwable;
    }

    @Override
    public final void run(@NonNull final Scope scope) {
        // The fingerprint is the message plus a fixed second entry, so reports that share a
        // message group together.
        Sentry.setFingerprint(new ArrayList<>(Arrays.asList(message, "202108.10")));

        if (contextName != null && contextValue != null) {
            // The context is attached only when both name and value are present; either one alone
            // is ignored.
            scope.setContexts(contextName, contextValue);
        }

        if (throwable != null) {
            Sentry.captureException(throwable);
        } else {
            Sentry.captureMessage(message);
        }
    }
}
