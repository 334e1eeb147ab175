/*
 * Process-wide registry of authenticators keyed by identifier. Registering a second authenticator
 * with the same identifier replaces the first, and unknown identifiers give null.
 */
package fi.selbenix.maggio.library.login.authentication;

import java.util.HashMap;
import java.util.Map;

public enum Authenticators {
    INSTANCE;

    private final Map<String, Authenticator> mAuthenticators = new HashMap<>();

    public Authenticator getAuthenticator(String identifier) {
        return mAuthenticators.get(identifier);
    }

    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticators.put(authenticator.getIdentifier(), authenticator);
    }
}
