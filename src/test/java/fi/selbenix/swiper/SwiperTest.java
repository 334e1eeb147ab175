/*
 * Drives a SwiperViewController over a five-page data source with slot ads supplied by
 * SwiperTestAds. It checks that ad pages are added around the visible content page and removed
 * again further on. A displayed ad must be recorded in the ad selector's state file. Page moves
 * are made on both the Swiper and its view, and the looper is idled after each move so that
 * insertions and removals take effect before the assertions.
 */
package fi.selbenix.swiper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SwiperTestAds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwiperTest {

    /**
     * Counts the AdView instances in a view tree depth-first. It does not descend into an AdView,
     * so any views nested inside one are not counted separately.
     */
    private static int adViews(ViewGroup group) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AdView) {
                count++;
            } else if (child instanceof ViewGroup) {
                count += adViews((ViewGroup) child);
            }
        }
        return count;
    }

    @Test
    public void slotAdPagesAreInsertedBetweenContentPages() throws Exception {
        AdManager manager = SwiperTestAds.readySlotAds("swiper");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Five plain TextView pages. The removal and listener hooks do nothing because the test
        // only inspects page counts and views.
        Swiper.DataSource content = new Swiper.DataSource() {
            @NonNull
            @Override
            public View getContentForPage(int index, @NonNull Context context) {
                TextView view = new TextView(context);
                view.setText("page " + index);
                return view;
            }

            @Override
            public int getPageCount() {
                return 5;
            }

            @Override
            public void onDidRemovePage(@NonNull View view, int index) {
            }

            @Override
            public void setListener(Listener listener) {
            }
        };
        // A no-op delegate, since only the pager's state is asserted.
        Swiper.Delegate delegate = new Swiper.Delegate() {
            @Override
            public void onPageDidAppear(int index) {
            }

            @Override
            public void onPageDidDisappear(int index) {
            }

            @Override
            public void onPan(float percentage, int index1, int index2) {
            }
        };
        SwiperViewController controller = new SwiperViewController(activity, content, delegate);
        // Slot ads are configured before the view is attached to the activity.
        controller.configureSlotAds(manager, "swiper");
        activity.setContentView(controller.getSwiperView());
        shadowOf(Looper.getMainLooper()).idle();
        Swiper swiper = controller.getSwiper();
        // No ads on the first page shown.
        assertEquals(5, swiper.getPageCount());

        swiper.setCurrentPageIndex(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // 5 content pages plus 2 inserted ad pages gives 7, while the swiper's index stays on
        // content page 2.
        assertEquals(7, swiper.getPageCount());
        assertEquals(2, swiper.getCurrentPageIndex());
        assertEquals(2, adViews(controller.getSwiperView()));

        // Showing the ad page after content page 2 reports a display to the selector.
        controller.getSwiperView().setCurrentPageIndex(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The state file lives in the activity's files folder. The check waits until it records
        // one display for "ad-sport".
        File state = new File(activity.getFilesDir(), "RichieAds-swiper/adselectorstatev2.json");
        SwiperTestAds.await("display saved", () -> {
            try {
                // A read failure, for example while the file is being written, counts as "not
                // yet", and the poll continues.
                return state.exists() && new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8).contains("\"ad-sport\":1");
            } catch (Exception e) {
                return false;
            }
        });

        // Further on, the ad no longer next to the visible page goes.
        swiper.setCurrentPageIndex(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, swiper.getPageCount());
        assertEquals(3, swiper.getCurrentPageIndex());
        // Content page 3 sits at view index 4 because the one remaining ad page precedes it.
        assertEquals(4, controller.getSwiperView().getCurrentPageIndex());
        assertEquals(1, adViews(controller.getSwiperView()));
    }
}
