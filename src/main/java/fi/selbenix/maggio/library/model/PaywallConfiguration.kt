package fi.selbenix.maggio.library.model

/**
 * The config's paywall_configuration, read by Gson.
 */
class PaywallConfiguration
