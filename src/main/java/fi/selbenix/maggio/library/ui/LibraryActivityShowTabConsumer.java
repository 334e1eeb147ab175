/*
 * Consumer that switches the delivered library view controller to the captured tab. It then
 * disposes the composite disposable, so the tab switch is requested before teardown.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.functions.Consumer;

public final class LibraryActivityShowTabConsumer implements Consumer<LibraryViewController> {
    public final String tab;
    public final CompositeDisposable disposable;

    @Override
    public final void accept(LibraryViewController controller) {
        controller.showTab(tab);
        disposable.dispose();
    }

    public LibraryActivityShowTabConsumer(String tab, CompositeDisposable disposable) {
        this.tab = tab;
        this.disposable = disposable;
    }
}
