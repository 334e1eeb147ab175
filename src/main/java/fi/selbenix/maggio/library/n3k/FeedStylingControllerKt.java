/*
 * Collects every image display item from a list of positioned articles, flattening nested styling
 * items depth-first while keeping their original order.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {

    private static final List<DisplayItem.Image> findDisplayItemImages(
            List<? extends DisplayItem> items) {
        List<DisplayItem.Image> result = new ArrayList<>();
        // Styling children are searched recursively, while Text, Rectangle and Spacer add nothing.
        // Any other DisplayItem subtype throws NoWhenBranchMatchedException, so a new subtype
        // needs a branch here.
        for (DisplayItem item : items) {
            List images;
            if (item instanceof DisplayItem.Image) {
                images = CollectionsKt.listOf(item);
            } else if (item instanceof DisplayItem.Styling) {
                images = findDisplayItemImages(((DisplayItem.Styling)item).getChildren());
            } else if (item instanceof DisplayItem.Text
                    || item instanceof DisplayItem.Rectangle
                    || item instanceof DisplayItem.Spacer) {
                images = EmptyList.INSTANCE;
            } else {
                throw new NoWhenBranchMatchedException();
            }

            result.addAll(images);
        }
        return result;
    }


    static final List<DisplayItem.Image> findImages(List<PositionedArticle> positioned) {
        // Presized to the number of articles.
        List<DisplayItem> displayItems = new ArrayList<>(
                CollectionsKt.collectionSizeOrDefault(positioned, 10));

        for (PositionedArticle pa: positioned) {
            displayItems.add(pa.getPositionedItem().getDisplayItem());
        }

        return findDisplayItemImages(displayItems);
    }
}
