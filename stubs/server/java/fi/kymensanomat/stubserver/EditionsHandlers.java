// Stand-in for the e-paper entitlements service: a POST of purchase details ({"productId": ...}, as
// the store reports a purchase) is answered with the product access it gives, {"product_access": [...]},
// worked out from the products of stubs/data/editions/issues.json.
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

public final class EditionsHandlers {
    private EditionsHandlers() {}

    public static void install(StubServer server) {
        server.handle("/editions/entitlements", ex -> {
            String body = server.posts().isEmpty() ? "" : server.posts().get(server.posts().size() - 1).body;
            String productId;
            try {
                productId = JsonParser.parseString(body).getAsJsonObject().get("productId").getAsString();
            } catch (RuntimeException e) {
                StubServer.send(ex, 400, "text/plain", "bad purchase details".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File issuesFile = server.dataDir("editions/issues.json");
            JsonObject issues = JsonParser.parseString(new String(Files.readAllBytes(issuesFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            Set<String> tags = new LinkedHashSet<>();
            for (JsonElement e : issues.getAsJsonArray("issues")) {
                JsonObject issue = e.getAsJsonObject();
                JsonObject iap = issue.getAsJsonObject("iap_products");
                if (iap == null) continue;
                if (iap.has("single_product_id") && productId.equalsIgnoreCase(iap.get("single_product_id").getAsString())) {
                    tags.add(issue.get("product_tag").getAsString());
                }
                if (iap.has("subscription_products")) {
                    for (JsonElement s : iap.getAsJsonArray("subscription_products")) {
                        JsonObject sub = s.getAsJsonObject();
                        if (productId.equalsIgnoreCase(sub.get("identifier").getAsString())) {
                            for (JsonElement tag : sub.getAsJsonArray("product_tags")) tags.add(tag.getAsString());
                        }
                    }
                }
            }
            JsonArray access = new JsonArray();
            for (String tag : tags) {
                JsonObject d = new JsonObject();
                d.addProperty("product_tag", tag);
                d.addProperty("access", true);
                access.add(d);
            }
            JsonObject answer = new JsonObject();
            answer.add("product_access", access);
            StubServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
