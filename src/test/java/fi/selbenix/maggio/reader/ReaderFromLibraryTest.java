package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.view.SpreadPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * The reader as the running app reaches it: the Application has configured Maggio and the config
 * sync the library's parts; an issue tapped in the library is downloaded from the stub server and
 * opened in IssueReadingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFromLibraryTest {
    private static final UUID FREE_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000001");

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    @Test
    public void issueDownloadedFromTheLibraryOpensAtItsFirstPage() throws Exception {
        ReaderJobsTest.await("launch", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        assertTrue(Maggio.isInstanceConfigured());

        // The library screen syncs the catalog the app made; a tap on an issue downloads it and
        // starts the reader with the intent IssueDownloader hands back.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        ReaderJobsTest.await("catalog", () -> catalog.issue(FREE_ISSUE) != null);
        library.onIssueSelected(catalog.issue(FREE_ISSUE), null, 0);
        ReaderJobsTest.await("reader start", () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("testpaper", reader.getStringExtra(Maggio.ANALYTICS_PRODUCT_TAG));

        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, reader).setup().get();
        SpreadPager pager = activity.findViewById(fi.selbenix.maggio.R.id.maggioReaderSpreadsPager);
        String presentationId = reader.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
        assertEquals(2, Maggio.getInstance().getPresentationInfo(presentationId).getIssue().pageCount());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ReaderJobsTest.await("first page drawn", () -> ReaderJobsTest.pagesDrawn(ReaderJobsTest.spreadView(pager, 0)));
        assertEquals("page-1-1", activity.getPagesFragment().getCurrentPage().getPage().getGuid());
    }
}
