/*
 * Consumer that works like the plain show-product one, except for the follow-up it passes to
 * showProduct. That follow-up is a LibraryActivityPositionFunction, which calls
 * showProductAtPosition with the same entry and position when the controller invokes it. The
 * composite disposable is disposed right after the request is made.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.functions.Consumer;

public final class LibraryActivityShowProductWithPositionConsumer
    implements Consumer<LibraryViewController> {
    public final LibraryActivity activity;
    public final CatalogEntry entry;
    public final int position;
    public final CompositeDisposable disposable;

    @Override
    public final void accept(LibraryViewController controller) {
        controller.showProduct(entry.getProductName(),
                entry.getUuid(),
                new LibraryActivityPositionFunction(activity, entry, position));
        // As in the plain variant, disposal comes only after showProduct has received the
        // callback.
        disposable.dispose();
    }

    public LibraryActivityShowProductWithPositionConsumer(LibraryActivity activity,
                                                          CatalogEntry entry,
                                                          int position,
                                                          CompositeDisposable disposable) {
        this.activity = activity;
        this.entry = entry;
        this.position = position;
        this.disposable = disposable;
    }
}
