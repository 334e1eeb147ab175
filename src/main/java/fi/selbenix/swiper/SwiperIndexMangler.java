package fi.selbenix.swiper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Manage insertion of ads at provided indexes.
 *
 * 'Origin' (sometimes called 'X') indexes correspond to the content's index (i.e. what's given by
 * Swiper.DataSource).
 *
 * 'Swiper' (sometimes called 'Y') indexes correspond to what the Swiper sees.
 */
public class SwiperIndexMangler {

    private Integer[] mIndices;

    public SwiperIndexMangler(@NonNull Collection<Integer> indexes) {
        mIndices = new Integer[indexes.size()];
        int i = 0;
        for (int value : indexes) {
            mIndices[i++] = value;
        }

        // Kept ascending. The early break in originIndex and the counting in swiperIndex both
        // depend on this order.
        Arrays.sort(mIndices);
    }

    @NonNull
    public List<Integer> getReverseSortedIndexes() {
        List<Integer> list = new ArrayList<>(Arrays.asList(mIndices));
        Collections.sort(list);
        Collections.reverse(list);
        return list;
    }

    @NonNull
    public List<Integer> getSortedIndexes() {
        // Arrays.asList is a fixed-size view backed by mIndices, so writes through the returned
        // list change this object.
        List<Integer> list = Arrays.asList(mIndices);
        Collections.sort(list);
        return list;
    }

    public boolean isOverridden(int index) {
        for (int value : mIndices) {
            if (value == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert an index of a visible page (Y) to an index of a page provided by the origin data source (X).
     * @param y The index of the visible page.
     * @return The origin page index.
     */
    public int originIndex(int y) {
        // Subtracts the number of overrides at or below y. With overrides {2, 5}, y = 6 gives 6 -
        // 2 = 4.
        int x = y;
        int i = 0;
        for (int value : mIndices) {
            if (value <= x) {
                i++;
            } else {
                break;
            }
        }
        x -= i;
        return x;
    }

    public int swiperIndex(int x) {
        // Inverse of originIndex for content pages. With overrides {2, 5}, x = 4 becomes 5 after
        // 2, then 6 after 5.
        int y = x;
        // Each override at or before the shifted index pushes the page one further.
        for (int value : mIndices) {
            if (y >= value) {
                y++;
            }
        }
        return y;
    }

}
