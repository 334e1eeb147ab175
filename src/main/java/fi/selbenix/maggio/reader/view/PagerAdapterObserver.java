package fi.selbenix.maggio.reader.view;

/**
 * Observes a pager adapter's content and page geometry; see PagerAdapterObservable.
 */
public interface PagerAdapterObserver {
    void onChanged();

    void onInvalidated();

    void onPageWidthChanged(int pageIndex);

    void onPageWidthsChanged();

    void onRemovedPageStopAtIndex(int index);

    void onScrollStopsChanged();
}
