package fi.selbenix.maggio.library.ui;

/**
 * A swiper page that can scroll back to its top, e.g. when its tab is tapped again.
 */
public interface ScrollableFragment {
    void resetScroll();
}
