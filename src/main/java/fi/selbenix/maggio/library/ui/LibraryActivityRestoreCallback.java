/*
 * One-shot callback for restored purchases: it notifies the welcome presenter, if one was given,
 * and then removes the restore callback from the paywall context.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LibraryActivityRestoreCallback implements Function0<Unit> {
    public final WelcomeViewPresenter presenter;
    public final PaywallIapContext context;

    @Override
    public final Unit invoke() {
        // The presenter may be null; in that case only the context's callback is cleared.
        if (presenter != null) {
            presenter.notifyOnRestoredPurchases();
        }
        // Setting the callback to null means a later restore will not reach this object again.
        context.setRestoredActiveSubscriptionCallback(null);
        return null;
    }

    public LibraryActivityRestoreCallback(WelcomeViewPresenter presenter, PaywallIapContext context) {
        this.presenter = presenter;
        this.context = context;
    }
}
