/*
 * Broadcasts pager adapter events to every registered observer. Each notify method walks the
 * observer list inherited from Android's Observable and calls the matching callback, passing a
 * page or stop index through unchanged where one is given.
 */
package fi.selbenix.maggio.reader.view;

import android.database.Observable;

public class PagerAdapterObservable extends Observable<PagerAdapterObserver> {
    /**
     * Observers are added and removed through the inherited registerObserver and
     * unregisterObserver.
     */
    public void notifyChanged() {
        for (PagerAdapterObserver oberver : mObservers) {
            oberver.onChanged();
        }
    }

    public void notifyInvalidated() {
        for (PagerAdapterObserver oberver : mObservers) {
            oberver.onInvalidated();
        }
    }

	public void notifyPageWidthChanged(int pageIndex) {
		for (PagerAdapterObserver oberver : mObservers) {
			oberver.onPageWidthChanged(pageIndex);
		}
	}

	public void notifyPageWidthsChanged() {
		for (PagerAdapterObserver oberver : mObservers) {
			oberver.onPageWidthsChanged();
		}
	}

	public void notifyRemovedPageStopAtIndex(int index) {
		for (PagerAdapterObserver oberver : mObservers) {
			oberver.onRemovedPageStopAtIndex(index);
		}
	}

	public void notifyScrollStopsChanged() {
		for (PagerAdapterObserver oberver : mObservers) {
			oberver.onScrollStopsChanged();
		}
	}
}
