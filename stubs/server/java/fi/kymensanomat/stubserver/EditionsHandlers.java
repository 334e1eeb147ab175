// Stand-in for the e-paper entitlements service: a POST of purchase details ({"productId": ...}, as
// the store reports a purchase, or the app's {"singles": [...], "subscriptions": [...]}) is answered with the product access it gives, {"product_access": [...]},
// worked out from the products of stubs/data/editions/issues.json, with the product tags of the
// signed-in account (LoginHandlers.account). GET /editions/issues.json gives that account the
// access to its product tags; an anonymous request gets the file as it is.
package fi.kymensanomat.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Both handlers reread issues.json on every request, so edits to the data file take effect at
 * once, and both turn a set of product tags into access entries through grants. The issues handler
 * returns the file with the account's grants first, followed by the file's own entries for tags
 * the account lacks. The entitlements handler answers only with granted tags. It takes its body
 * from the newest entry of server.posts(), not from this exchange, so with no entry the body is
 * empty and the answer is 400.
 */
public final class EditionsHandlers {
    private EditionsHandlers() {}

    public static void install(StubServer server) {
        server.handle("/editions/issues.json", ex -> {
            File issuesFile = server.dataDir("editions/issues.json");
            JsonObject account = LoginHandlers.account(server, ex);
            if (account == null) {
                StubServer.serveFile(ex, issuesFile);
                return;
            }
            // Only signed-in requests are parsed and rewritten; anonymous ones got the raw file
            // above.
            JsonObject issues = JsonParser.parseString(new String(Files.readAllBytes(issuesFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            // The LinkedHashSet keeps the account's tag order and drops duplicates, so each tag
            // gets one grant.
            Set<String> tags = new LinkedHashSet<>();
            for (JsonElement tag : account.getAsJsonArray("product_tags")) tags.add(tag.getAsString());
            JsonArray access = grants(tags);
            for (JsonElement e : issues.getAsJsonArray("product_access")) {
                // A file entry whose tag the account holds is dropped because its grant is already
                // in the array: file entries for a and b with account tags [a] give [a's grant, b
                // as in the file].
                if (!tags.contains(e.getAsJsonObject().get("product_tag").getAsString())) access.add(e);
            }
            issues.add("product_access", access);
            StubServer.serveData(ex, issues.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.handle("/editions/entitlements", ex -> {
            String body = server.posts().isEmpty() ? "" : server.posts().get(server.posts().size() - 1).body;
            // One purchase ({"productId": ...}) or the app's restored and purchased ones,
            // {"singles": [...], "subscriptions": [...]}.
            Set<String> productIds = new LinkedHashSet<>();
            try {
                JsonObject details = JsonParser.parseString(body).getAsJsonObject();
                // Ids are lowercased here and at each comparison below, so matching ignores case
                // while the granted tags keep theirs.
                if (details.has("productId")) productIds.add(details.get("productId").getAsString().toLowerCase());
                for (String key : new String[]{"singles", "subscriptions"}) {
                    if (!details.has(key)) continue;
                    for (JsonElement p : details.getAsJsonArray(key)) {
                        productIds.add(p.getAsJsonObject().get("productId").getAsString().toLowerCase());
                    }
                }
                // A body with neither key, or with only empty arrays, is bad details too, answered
                // 400 like malformed JSON.
                if (productIds.isEmpty()) throw new IllegalArgumentException("no product");
            } catch (RuntimeException e) {
                StubServer.send(ex, 400, "text/plain", "bad purchase details".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File issuesFile = server.dataDir("editions/issues.json");
            JsonObject issues = JsonParser.parseString(new String(Files.readAllBytes(issuesFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> tags = new LinkedHashSet<>();
            // A bought single product adds its issue's product_tag, and a bought subscription adds
            // all of its product_tags. Issues without iap_products add nothing. For example, ids
            // {"sub.month"} and a subscription with identifier "SUB.MONTH" and tags ["x","y"] give
            // x and y.
            for (JsonElement e : issues.getAsJsonArray("issues")) {
                JsonObject issue = e.getAsJsonObject();
                JsonObject iap = issue.getAsJsonObject("iap_products");
                if (iap == null) continue;
                if (iap.has("single_product_id") && productIds.contains(iap.get("single_product_id").getAsString().toLowerCase())) {
                    tags.add(issue.get("product_tag").getAsString());
                }
                if (iap.has("subscription_products")) {
                    for (JsonElement s : iap.getAsJsonArray("subscription_products")) {
                        JsonObject sub = s.getAsJsonObject();
                        if (productIds.contains(sub.get("identifier").getAsString().toLowerCase())) {
                            for (JsonElement tag : sub.getAsJsonArray("product_tags")) tags.add(tag.getAsString());
                        }
                    }
                }
            }
            // A signed-in request also gets the account's own tags, added after the purchased
            // ones; repeats collapse in the set.
            JsonObject account = LoginHandlers.account(server, ex);
            if (account != null) {
                for (JsonElement tag : account.getAsJsonArray("product_tags")) tags.add(tag.getAsString());
            }
            JsonObject answer = new JsonObject();
            answer.add("product_access", grants(tags));
            StubServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * Builds one {"product_tag": tag, "access": true} per tag in set order; an empty set gives an
     * empty array.
     */
    private static JsonArray grants(Set<String> tags) {
        JsonArray access = new JsonArray();
        for (String tag : tags) {
            JsonObject d = new JsonObject();
            d.addProperty("product_tag", tag);
            d.addProperty("access", true);
            access.add(d);
        }
        return access;
    }
}
