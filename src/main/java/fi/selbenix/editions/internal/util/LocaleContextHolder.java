/*
 * Enum singleton holding one process-wide LocaleContext that configure sets or replaces; passing
 * null to configure makes the getter throw again.
 */
package fi.selbenix.editions.internal.util;

public enum LocaleContextHolder {
    INSTANCE;

    private LocaleContext mLocaleContext;

    public void configure(LocaleContext localeContext) {
        mLocaleContext = localeContext;
    }

    /**
     * Throws until configure has been called.
     */
    public LocaleContext getLocaleContext() {
        if (mLocaleContext == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mLocaleContext;
    }
}
