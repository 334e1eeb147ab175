package fi.selbenix.maggio.library.ui.view;

/**
 * Told when the user taps the tab that is already selected.
 */
public interface TapToScrollToTopListener {
    void onTapToScrollToTop();
}
