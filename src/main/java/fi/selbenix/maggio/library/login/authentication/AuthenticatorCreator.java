package fi.selbenix.maggio.library.login.authentication;

import android.content.Context;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.io.model.AppConfig;

public class AuthenticatorCreator {
    /**
     * Loads each class by name and keeps an instance only if its identifier appears among the
     * configured external authenticators. The order of authenticatorClassNames decides which of
     * two instances with the same identifier is registered last.
     */
    static public void createAuthenticators(String[] authenticatorClassNames, AppConfig.ExternalAuthenticatorConfig[] authenticatorConfigs, Context context) {
        for (String className : authenticatorClassNames) {
            Authenticator authenticator;
            try {
                // Each class needs an accessible no-arg constructor and must implement
                // Authenticator. Any failure to load, construct or cast is logged, and only that
                // class is skipped.
                authenticator = (Authenticator) (Class.forName(className).newInstance());
            } catch (Exception e) {
                Log.error(e);
                continue;
            }

            // init runs before registration, so every authenticator in the registry is already
            // initialised with the given context.
            if (hasConfig(authenticatorConfigs, authenticator.getIdentifier())) {
                authenticator.init(context);
                Authenticators.INSTANCE.setAuthenticator(authenticator);
            }
        }
    }

    /**
     * A missing (null) or empty array means nothing gets registered.
     */
    private static boolean hasConfig(AppConfig.ExternalAuthenticatorConfig[] authenticatorConfigs, String authenticatorIdentifier) {
        if (authenticatorConfigs == null) {
            return false;
        }
        for (AppConfig.ExternalAuthenticatorConfig authenticatorConfig : authenticatorConfigs) {
            if (authenticatorIdentifier.equals(authenticatorConfig.identifier)) {
                return true;
            }
        }

        return false;
    }
}
