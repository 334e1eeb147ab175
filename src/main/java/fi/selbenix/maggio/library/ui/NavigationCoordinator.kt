package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

/**
 * Decides which modal view of the main screen comes up: the privacy policy first, then the
 * welcome view; the paywall for an issue without entitlements; the in-app sign-in view.
 */
internal class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInPresenter: PurchaseFlowViewPresenter?,
    private val unknownIssuePresenter: PurchaseFlowViewPresenter?,
    private val fragmentPresenter: FragmentPresenter,
) : PaywallViewPresenter {

    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        val presenter = privacyPolicyPresenter as? ModalPrivacyPolicyPresenter
        if (presenter != null && !fragmentPresenter.isPresenting) {
            presenter.showIfNeeded(completion)
        } else if (!fragmentPresenter.isPresenting) {
            completion()
        }
    }

    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        val presenter = welcomeViewPresenter
        if (presenter != null) {
            presenter.showIfNeeded(completion)
        } else {
            completion()
        }
    }

    /**
     * Shows the paywall of issues whose access is unknown, when one is configured.
     */
    fun showPaywallViewIfNeeded(catalogEntry: CatalogEntry?) {
        unknownIssuePresenter?.show()
    }

    fun showModalSignInView(catalogEntry: CatalogEntry?) {
        signInPresenter?.show()
    }
}

internal object NavigationCoordinatorHolder {
    var navigationCoordinator: NavigationCoordinator? = null
}
