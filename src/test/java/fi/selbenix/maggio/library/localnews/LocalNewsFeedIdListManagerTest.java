/*
 * Checks that LocalNewsFeedIdListManager falls back to a group's full feed list until a pick is
 * stored, then returns only the picked ids in the picked order.
 */
package fi.selbenix.maggio.library.localnews;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editable feed shows all of its group's feeds until the user picks, then the picked ones in order. */
@RunWith(RobolectricTestRunner.class)
public class LocalNewsFeedIdListManagerTest {
    @Test
    public void pickedFeedsInOrderLimitedToTheGroup() {
        LocalNewsFeedIdListManager manager = new LocalNewsFeedIdListManager(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("kotka", "hamina", "karhula"), manager.feedIds("local", Arrays.asList("kotka", "hamina", "karhula")));

        // "gone" is not among the group's feeds and is dropped; the result keeps the pick's order,
        // karhula before kotka, and the "other" group, never picked, still gets its full list.
        manager.setFeedIds("local", Arrays.asList("karhula", "kotka", "gone"));
        assertEquals(Arrays.asList("karhula", "kotka"), manager.feedIds("local", Arrays.asList("kotka", "hamina", "karhula")));
        assertEquals(Arrays.asList("a", "b"), manager.feedIds("other", Arrays.asList("a", "b")));
    }
}
