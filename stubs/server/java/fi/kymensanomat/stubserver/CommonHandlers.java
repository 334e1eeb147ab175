// Stub server answers for the shared networking code (fi.selbenix.common): cookies, a header echo,
// redirects, a response cut short once per path (retry with resume) and a 503 once per path.
package fi.kymensanomat.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CommonHandlers {
    private static final Set<String> cutOnce = ConcurrentHashMap.newKeySet();
    private static final Set<String> busyOnce = ConcurrentHashMap.newKeySet();

    private CommonHandlers() {
    }

    public static void install(StubServer server) {
        // GET /common/login?names=a,b sets one persistent cookie per name (value "v-<name>")
        server.handle("/common/login", ex -> {
            String query = ex.getRequestURI().getQuery();
            String names = query == null ? "session" : query.replaceFirst("^names=", "");
            for (String name : names.split(",")) {
                ex.getResponseHeaders().add("Set-Cookie", name + "=v-" + name + "; Max-Age=3600; Path=/");
            }
            StubServer.send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        });
        // GET /common/echo answers with the request headers as "Name: value" lines
        server.handle("/common/echo", ex -> {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                for (String v : e.getValue()) sb.append(e.getKey()).append(": ").append(v).append('\n');
            }
            StubServer.send(ex, 200, "text/plain", sb.toString().getBytes(StandardCharsets.UTF_8));
        });
        // GET /common/redirect?to=<path> answers 302 to that path
        server.handle("/common/redirect", ex -> {
            String to = ex.getRequestURI().getQuery().replaceFirst("^to=", "");
            ex.getResponseHeaders().set("Location", to);
            StubServer.send(ex, 302, "text/plain", new byte[0]);
        });
        // GET /common/cut/<path>: the first request for a path gets only the first third of the
        // file under data/common/<path> before the connection drops; later ones are served in full
        // (with ranges).
        server.handle("/common/cut/", ex -> {
            String rel = ex.getRequestURI().getPath().substring("/common/cut/".length());
            File file = new File(server.dataDir("common"), rel);
            if (cutOnce.add(rel)) {
                cutShort(ex, Files.readAllBytes(file.toPath()));
            } else {
                StubServer.serveFile(ex, file);
            }
        });
        // GET /common/busy/<path>: the first request for a path gets 503, later ones the file under
        // data/common/<path>
        server.handle("/common/busy/", ex -> {
            String rel = ex.getRequestURI().getPath().substring("/common/busy/".length());
            if (busyOnce.add(rel)) {
                StubServer.send(ex, 503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
            } else {
                StubServer.serveFile(ex, new File(server.dataDir("common"), rel));
            }
        });
    }

    /** Forgets which paths were already cut, so a test can cut them again. */
    public static void reset() {
        cutOnce.clear();
        busyOnce.clear();
    }

    private static void cutShort(HttpExchange ex, byte[] data) {
        try {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, data.length);
            OutputStream out = ex.getResponseBody();
            out.write(data, 0, data.length / 3);
            out.flush();
            // closing before all promised bytes are written drops the connection
            out.close();
        } catch (java.io.IOException expected) {
            // "insufficient bytes written": the client sees the body end early
        }
    }
}
