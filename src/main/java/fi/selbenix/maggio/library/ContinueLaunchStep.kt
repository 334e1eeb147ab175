package fi.selbenix.maggio.library

/**
 * The launch step that runs once the app config is in place; its results finish the launch.
 */
class ContinueLaunchStep(val app: MaggioStandaloneApp)
