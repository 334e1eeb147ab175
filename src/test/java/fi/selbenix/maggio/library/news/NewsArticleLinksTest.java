/*
 * Covers two pieces of article handling: NewsArticleLinkHandler runs a small JavaScript parser
 * over tapped URLs and forwards any extracted article id to its open callback, and
 * NewsArticleHttpServer serves files of registered articles under /<article id>/app-assets/ from a
 * local directory. The server test writes its own files to a temporary directory and builds URLs
 * from the port the server reports.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider;
import fi.selbenix.maggio.library.news.model.NewsAsset;
import kotlin.Pair;
import kotlin.Unit;

/** Links inside articles (the link id script run by Rhino) and the local article asset server. */
@RunWith(RobolectricTestRunner.class)
public class NewsArticleLinksTest {
    private static final String JS = "function parse(url) { var m = /\\/article\\/([a-z0-9-]+)$/.exec(url); return m ? m[1] : null; }";

    @Test
    public void linkWithArticleIdOpensIt() {
        List<String> opened = new ArrayList<>();
        NewsArticleLinkHandler handler = new NewsArticleLinkHandler(JS, null, (id, bundle, completion) -> {
            opened.add(id);
            return Unit.INSTANCE;
        });
        // handleUrl reports whether the URL was taken as an article link; only this first call
        // reaches the open callback.
        assertTrue(handler.handleUrl("https://news.example/article/a-1002", ok -> Unit.INSTANCE));
        assertFalse(handler.handleUrl("https://news.example/about", ok -> Unit.INSTANCE));
        // This URL ends in a quote and parenthesis, which the id pattern cannot match at the end,
        // so parse returns null, nothing opens and handleUrl returns false.
        assertFalse(handler.handleUrl("https://news.example/article/\"); throw 1; (\"", ok -> Unit.INSTANCE));
        assertEquals(Collections.singletonList("a-1002"), opened);
        handler.invalidate();
    }

    @Test
    public void serverAnswersRegisteredArticleAssetsOnly() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "news-assets-" + System.nanoTime());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "map.png"))) {
            out.write(new byte[] {1, 2, 3});
        }
        File mraid = new File(dir, "mraid-source.js");
        try (FileOutputStream out = new FileOutputStream(mraid)) {
            out.write("window.mraid = {};".getBytes(StandardCharsets.UTF_8));
        }
        NewsArticle article = new NewsArticle();
        article.id = "6f1c2a52-0d7e-4b8e-9a51-0b2f1c3d4e01";
        // The asset maps a remote URL to the local name map.png, the name the server then answers
        // under.
        article.assets = Collections.singletonList(new NewsAsset("http://127.0.0.1:18765/news/assets/harbour-map.png", "map.png"));

        NewsArticleHttpServer server = new NewsArticleHttpServer(
            (a, type) -> new NewsArticleAssetProvider(a, Collections.<Pair<String, String>>emptyList(), dir),
            () -> mraid, Executors.newSingleThreadScheduledExecutor(), Executors.newCachedThreadPool(), 0);
        server.register(article);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort() + "/" + article.id + "/app-assets/";
            assertEquals(200, status(base + "map.png"));
            // mraid.js answers 200 though the article lists no such asset; the server was given
            // mraid-source.js through its supplier.
            assertEquals(200, status(base + "mraid.js"));
            assertEquals(404, status(base + "other.png"));
            // An id that was never registered gets 404 even for a file that exists in the
            // directory.
            assertEquals(404, status("http://127.0.0.1:" + server.getListeningPort() + "/6f1c2a52-0d7e-4b8e-9a51-0b2f1c3d4e09/app-assets/map.png"));
        } finally {
            server.stop();
        }
    }

    /**
     * Drains the body of successful responses before disconnecting, and returns only the status
     * code.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        if (code == 200) {
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
        }
        connection.disconnect();
        return code;
    }
}
