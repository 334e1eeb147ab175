package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A horizontally paged view of pages that a data source makes.
 */
public interface Swiper {

    interface DataSource {
        interface Listener {
            void onDataChanged();
        }

        @NonNull
        View getContentForPage(int index, @NonNull Context context);

        int getPageCount();

        void onDidRemovePage(@NonNull View view, int index);

        void setListener(Listener listener);
    }

    interface Delegate {
        void onPageDidAppear(int index);

        void onPageDidDisappear(int index);

        /**
         * percentage is how far the pan has moved from index1 towards index2.
         */
        void onPan(float percentage, int index1, int index2);
    }

    int getCurrentPageIndex();

    void setCurrentPageIndex(int index, boolean animated);

    int getPageCount();

    void reloadData();

    void insertPage(int index);

    void removePage(int index);
}
