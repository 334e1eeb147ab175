package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.model.TabGroupConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The main screen as the app starts it: the config's tab groups in the bottom bar, the group's
 * swiper pages, the last tab kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index of the first tab group that holds the given tab. */
    private static int groupOf(String tabId) {
        final TabGroupConfig[] groups = UserProfile.newInstance(RuntimeEnvironment.getApplication()).getAppConfig().tabGroups;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].getTabs() != null && groups[i].getTabs().contains(tabId)) return i;
        }
        throw new AssertionError("no group holds " + tabId);
    }

    private static ActivityController<LibraryActivity> startMainScreen() throws InterruptedException {
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        final ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        await("tab bar", () -> ((BottomNavigationView) controller.get().findViewById(R.id.m_bottom_navigation_bar)).getMenu().size() > 0);
        return controller;
    }

    @Test
    public void opensWithABottomTabPerGroupAndKeepsTheLastTab() throws Exception {
        final ActivityController<LibraryActivity> controller = startMainScreen();
        final int groups = UserProfile.newInstance(RuntimeEnvironment.getApplication()).getAppConfig().tabGroups.length;
        final BottomNavigationView bar = controller.get().findViewById(R.id.m_bottom_navigation_bar);
        assertEquals(groups, bar.getMenu().size());

        final int epaperGroup = groupOf("epaper");
        bar.setSelectedItemId(epaperGroup);
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        assertTrue(shown instanceof LibrarySwiperFragment);
        final ViewPager pager = shown.requireView().findViewById(R.id.m_viewpager);
        // epaper, weekly and downloads: the group's tabs, each a sliding tab
        assertEquals(3, pager.getAdapter().getCount());
        controller.pause().stop().destroy();

        final ActivityController<LibraryActivity> again = startMainScreen();
        assertEquals(epaperGroup, ((BottomNavigationView) again.get().findViewById(R.id.m_bottom_navigation_bar)).getSelectedItemId());
        again.pause().stop().destroy();
    }
}
