// Stand-in for the preview build's author server: GET /preview/author/authenticate with basic
// authorization answers {"authenticated": true, "accounts": [...]} for an author of
// stubs/data/login/authors.json whose password matches, and 401 otherwise.
// The accounts the sign-in page's tokens stand for are in stubs/data/login/accounts.json: their
// product access (see EditionsHandlers) and their bookmarks, GET /login/bookmarks with the token
// ("MaggioBearer <token>"), {"bookmarks": [{"issue_uuid": ..., "page_number": ...}]}, 401 without.
package fi.kymensanomat.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public final class LoginHandlers {
    private LoginHandlers() {
    }

    public static void install(StubServer server) {
        server.handle("/preview/author/authenticate", ex -> {
            String header = ex.getRequestHeaders().getFirst("Authorization");
            String credentials = "";
            if (header != null && header.startsWith("Basic ")) {
                try {
                    credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    credentials = "";
                }
            }
            JsonObject data = JsonParser.parseString(new String(
                    Files.readAllBytes(server.dataDir("login/authors.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("authors")) {
                JsonObject author = e.getAsJsonObject();
                if (credentials.equals(author.get("username").getAsString() + ":" + author.get("password").getAsString())) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("authenticated", true);
                    answer.add("accounts", author.get("accounts"));
                    StubServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            StubServer.send(ex, 401, "application/json", "{\"authenticated\":false}".getBytes(StandardCharsets.UTF_8));
        });
        server.handle("/login/bookmarks", ex -> {
            JsonObject account = account(server, ex);
            if (account == null) {
                StubServer.send(ex, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("bookmarks", account.get("bookmarks"));
            StubServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The account whose token the request's authorization carries, or null (anonymous or unknown). */
    static JsonObject account(StubServer server, HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("MaggioBearer ")) {
            return null;
        }
        JsonObject data = JsonParser.parseString(new String(
                Files.readAllBytes(server.dataDir("login/accounts.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            if (header.substring("MaggioBearer ".length()).equals(e.getAsJsonObject().get("token").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
