package fi.selbenix.maggio.library.ui

import android.preference.PreferenceManager
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

/**
 * Makes the main screen's consent presenter from the app config's CMP settings, and keeps the
 * latest one for the settings page's "change consent" button.
 */
object PrivacyPolicyPresenterFactory {
    var currentPresenter: PrivacyPolicyPresenterInterface? = null
        private set

    fun privacyPolicyPresenter(fragmentPresenter: FragmentPresenter, appConfig: AppConfig?): PrivacyPolicyPresenterInterface {
        val context = fragmentPresenter.context
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val presenter = ModalPrivacyPolicyPresenter(
            fragmentPresenter,
            appConfig?.externalCmpConfig,
            preferences,
            PrivacyPolicyConsent(preferences),
        )
        currentPresenter = presenter
        return presenter
    }
}
