package fi.selbenix.maggio.library.login

/**
 * Tells whether the user is signed in.
 */
fun interface LoginStateProvider {
    fun isUserLoggedIn(): Boolean
}
