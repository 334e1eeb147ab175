package fi.selbenix.common.privacypolicy

/**
 * Shows the privacy policy / consent view when needed.
 */
interface PrivacyPolicyPresenterInterface
