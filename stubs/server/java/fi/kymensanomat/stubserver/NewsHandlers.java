package fi.kymensanomat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * News answers of the stub server. Static files under data/news/ (feeds with ETag, assets, images,
 * merge feeds) are served as they are; this adds:
 * - GET /news/search?q=...: a feed of the articles of the news feeds whose title, kicker or summary
 *   contains every word of the query (case-insensitive); an empty query gives no articles.
 * - GET /news/articles/&lt;publisher id&gt;: one article of the feeds, or 404.
 * Push registration and acknowledgement POSTs (/push/...) are stored like every POST.
 */
public final class NewsHandlers {
    private NewsHandlers() {
    }

    public static void install(StubServer server) {
        server.handle("/news/search", ex -> {
            String query = "";
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String part : raw.split("&")) {
                    if (part.startsWith("q=")) {
                        query = URLDecoder.decode(part.substring(2), "UTF-8");
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("title", query);
            result.add("articles", search(server, query));
            StubServer.send(ex, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.handle("/news/articles/", ex -> {
            String id = ex.getRequestURI().getPath().substring("/news/articles/".length());
            JsonObject article = null;
            for (JsonElement e : allArticles(server)) {
                JsonElement pid = e.getAsJsonObject().get("publisher_id");
                if (pid != null && pid.getAsString().equals(id)) {
                    article = e.getAsJsonObject();
                }
            }
            if (article == null) {
                StubServer.send(ex, 404, "text/plain", "no such article".getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.send(ex, 200, "application/json", article.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static JsonArray search(StubServer server, String query) throws IOException {
        JsonArray found = new JsonArray();
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (query.trim().isEmpty()) {
            return found;
        }
        for (JsonElement e : allArticles(server)) {
            JsonObject article = e.getAsJsonObject();
            if (article.has("type") && article.get("type").getAsString().equals("ad")) {
                continue;
            }
            String text = (text(article, "title") + " " + text(article, "kicker") + " " + text(article, "summary")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(article);
            }
        }
        return found;
    }

    private static JsonArray allArticles(StubServer server) throws IOException {
        JsonArray all = new JsonArray();
        File[] feeds = server.dataDir("news").listFiles((dir, name) -> name.endsWith(".json"));
        if (feeds == null) {
            return all;
        }
        for (File feed : feeds) {
            JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("articles")) {
                all.addAll(json.getAsJsonArray("articles"));
            }
        }
        return all;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
