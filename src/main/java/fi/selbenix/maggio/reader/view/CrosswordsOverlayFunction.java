package fi.selbenix.maggio.reader.view;

import fi.selbenix.maggio.reader.model.view.PageViewModel;

import kotlin.jvm.functions.Function0;

// Configures the crosswords overlays of the given page on the spread view when invoked.
public final class CrosswordsOverlayFunction implements Function0 {

    public final SpreadView view;

    public final PageViewModel model;

    public CrosswordsOverlayFunction(SpreadView view, PageViewModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * Calls back into the spread view with the stored page model each time it runs. It always
     * returns null.
     */
    @Override
    public final Object invoke() {
        view._lambda$configureCrosswordsOverlays$0$SpreadView(model);
        return null;
    }
}
