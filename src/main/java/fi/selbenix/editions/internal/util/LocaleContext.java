/*
 * Fixes one Resources object at construction, and every getter reads from it. With a locale given,
 * a copy of the context's configuration gets that locale, and a configuration context built from
 * the copy supplies the Resources. With null, the context's own resources and their first locale
 * are used.
 */
package fi.selbenix.editions.internal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * Reads the app's strings in one locale, which may differ from the device locale.
 */
public class LocaleContext {
    private final Resources mResources;
    private final Locale mLocale;

    /**
     * A null locale keeps the context's own configuration.
     */
    public LocaleContext(@NonNull final Context context, final Locale locale) {
        if (locale == null) {
            mResources = context.getResources();
            // get(0) is the highest-priority locale in the configuration's locale list.
            mLocale = mResources.getConfiguration().getLocales().get(0);
        } else {
            // Copying leaves the context's own configuration unchanged when setLocale runs.
            final Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            mResources = context.createConfigurationContext(configuration).getResources();
            mLocale = locale;
        }
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getString(final int resId) {
        return mResources.getString(resId);
    }

    public String getString(final int resId, final Object... formatArgs) {
        return mResources.getString(resId, formatArgs);
    }
}
