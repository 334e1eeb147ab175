/*
 * Consumer that receives the library view controller, shows the captured entry by product name and
 * UUID with the no-op follow-up, and then disposes the composite disposable it was given.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.functions.Consumer;

public final class LibraryActivityShowProductConsumer
    implements Consumer<LibraryViewController> {
    public final CatalogEntry entry;
    public final CompositeDisposable disposable;

    @Override
    public final void accept(LibraryViewController controller) {
        controller.showProduct(entry.getProductName(),
                entry.getUuid(),
                LibraryActivityNullSupplier.INSTANCE);
        // Disposal is the last step, so it happens only after showProduct has returned.
        disposable.dispose();
    }

    public LibraryActivityShowProductConsumer(CatalogEntry entry, CompositeDisposable disposable) {
        this.entry = entry;
        this.disposable = disposable;
    }
}
