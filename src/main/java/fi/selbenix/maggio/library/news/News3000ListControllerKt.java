/*
 * Offers a helper that rebases LayoutRect lists vertically, collecting the results in a new list
 * in input order.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.maggio.library.n3k.LayoutRect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class News3000ListControllerKt {
    // Shifts all rects vertically so that the topmost one starts at y = 0.
    static final List<LayoutRect> normalizeYOrigin(List<LayoutRect> list) {
        Iterator<LayoutRect> it = list.iterator();
        // For y values 40 and 90, minY is 40 and each rect gets moving(0.0, -40). An empty list
        // leaves MAX_VALUE, but then nothing is added.
        double minY = Double.MAX_VALUE;
        while (it.hasNext()) {
            minY = Math.min(minY, it.next().getY());
        }
        List<LayoutRect> normalized = new ArrayList<>(list.size());
        Iterator<LayoutRect> rectIterator = list.iterator();
        while (rectIterator.hasNext()) {
            normalized.add(rectIterator.next().moving(0.0, -minY));
        }
        return normalized;
    }
}
