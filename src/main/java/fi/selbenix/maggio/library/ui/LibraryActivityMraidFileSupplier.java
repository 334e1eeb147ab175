/*
 * Kotlin File supplier that, on each call, gets the factory from NewsFeedProviderFactoryHolder,
 * invokes its getMraidFileProvider result and casts the value to File. A factory must be
 * registered, or the chain throws.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityMraidFileSupplier
    implements Function0<File> {
    public static final LibraryActivityMraidFileSupplier INSTANCE = new LibraryActivityMraidFileSupplier();

    @Override
    public final File invoke() {
        return (File)NewsFeedProviderFactoryHolder.INSTANCE.getFactory().getMraidFileProvider().invoke();
    }

    public LibraryActivityMraidFileSupplier() {
    }

}
