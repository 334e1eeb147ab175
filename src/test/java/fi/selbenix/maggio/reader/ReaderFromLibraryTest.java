package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.NativeRequestQueueProvider;
import fi.selbenix.maggio.reader.model.VariantConfigurator;
import fi.selbenix.maggio.reader.view.SpreadPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.util.UUID;

/**
 * The reader as the running app reaches it: the Application has configured Maggio and the
 * IssueDownloader; the library's catalog is synced from the stub server, and the downloader
 * downloads an issue and hands back the intent that LibraryActivity.onIssueReady starts.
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
        Application app = RuntimeEnvironment.getApplication();
        ReaderJobsTest.await("launch", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        assertTrue(Maggio.isInstanceConfigured());

        // The library's parts as the app joins them, on the app's request queue.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        IUrlDownloadQueue queue = NativeRequestQueueProvider.INSTANCE.getNativeRequestQueue();
        IssueCatalog catalog = new IssueCatalog(new File(app.getFilesDir(), "issues"),
                VariantConfigurator.buildPrioritizedSupportedVariantsList(app));
        IssueCatalogHolder.INSTANCE.configure(catalog);
        LibrarySync sync = new LibrarySync(app, queue, new URL(app.getString(R.string.editions_issues_url)), catalog,
                new DistEntitlementsProvider(app, queue, new URL(app.getString(R.string.editions_entitlements_url)), catalog),
                new IssuesEtagStore(prefs), new IssuesHashStore(prefs), new IssuesJsonAlertConfigurationStore(prefs),
                new PublisherDataStore(prefs));
        sync.syncIssues();
        ReaderJobsTest.await("catalog", () -> catalog.issue(FREE_ISSUE) != null);

        final Intent[] ready = new Intent[1];
        final Throwable[] error = new Throwable[1];
        IssueDownloader.INSTANCE.download(FREE_ISSUE, new IssueDownloader.DownloadCallbacks() {
            public void onDownloadProcessFinished(UUID issueId, Boolean cancelled, Throwable e) { error[0] = e; }
            public void onIssueDownloadFailedWithNoEntitlements(UUID issueId) { }
            public void onIssueReady(UUID issueId, Intent intent) { ready[0] = intent; }
        });
        ReaderJobsTest.await("reader intent", () -> ready[0] != null || error[0] != null);
        assertNull(error[0]);
        // LibraryActivity.onIssueReady adds these before starting the reader.
        ready[0].putExtra("ProductTag", catalog.issue(FREE_ISSUE).getProductTag()).putExtra("MaggioSpreadSelectionColor", 0xff00ff00);

        IssueReadingActivity activity = Robolectric.buildActivity(IssueReadingActivity.class, ready[0]).setup().get();
        SpreadPager pager = activity.findViewById(fi.selbenix.maggio.R.id.maggioReaderSpreadsPager);
        String presentationId = ready[0].getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
        assertEquals(2, Maggio.getInstance().getPresentationInfo(presentationId).getIssue().pageCount());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ReaderJobsTest.await("first page drawn", () -> ReaderJobsTest.pagesDrawn(ReaderJobsTest.spreadView(pager, 0)));
        assertEquals("page-1-1", activity.getPagesFragment().getCurrentPage().getPage().getGuid());
    }
}
