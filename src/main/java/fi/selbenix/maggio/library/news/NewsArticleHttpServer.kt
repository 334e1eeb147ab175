/*
 * Serves article asset files to in-app web views over a minimal HTTP/1.0 server on the loopback
 * address. Callers register articles keyed by UUID, then start() binds the socket and runs an
 * accept loop on acceptExecutor, which hands each connection to requestExecutor. Each connection
 * reads only the request line, maps /uuid/app-assets/name to a file through the registered article
 * and the asset provider factory, writes the whole file and closes. The top-level helpers decide
 * whether an article owns a name, which asset type it is, and the Content-Type to send.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Galleries are searched before plain assets, returning on the first exact localName match; null
 * lists are skipped, so an article with neither list gives false.
 */
internal fun NewsArticle.hasAsset(localName: String): Boolean {
    photoGalleries?.forEach { gallery ->
        gallery.forEach {
            if (it.localName == localName) {
                return true
            }
        }
    }
    assets?.forEach {
        if (it.localName == localName) {
            return true
        }
    }
    return false
}

/**
 * The platform map wins, js/otf/ttf get fixed types, and anything else, including a URL without an
 * extension, becomes application/octet-stream; e.g. "app.JS" gives "js".
 */
fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    return MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase(Locale.ROOT)?.let { extension ->
        mimeTypeMap.getMimeTypeFromExtension(extension)
            ?: when (extension) {
                "js" -> "application/javascript"
                "otf", "ttf" -> "application/font-sfnt"
                else -> "application/octet-stream"
            }
    } ?: "application/octet-stream"
}

/**
 * Same search order as hasAsset, so a name in both a gallery and assets counts as a photo, split
 * by requiredByHtml; an unknown name still maps to ASSETS.
 */
internal fun NewsArticle.typeOfAsset(localName: String): NewsArticleAssetType {
    photoGalleries?.forEach { gallery ->
        gallery.forEach {
            if (it.localName == localName) {
                return if (it.requiredByHtml) {
                    NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
                } else {
                    NewsArticleAssetType.GALLERY_PHOTOS
                }
            }
        }
    }
    assets?.forEach {
        if (it.localName == localName) {
            return NewsArticleAssetType.ASSETS
        }
    }
    return NewsArticleAssetType.ASSETS
}

/**
 * A local HTTP server for article and paywall web views: GET /<article uuid>/app-assets/<name>
 * answers mraid.js from mraidFileProvider and the files of the registered article from
 * assetProviderFactory. It listens on 127.0.0.1 (port 0 picks a free one).
 */
class NewsArticleHttpServer(
    private val assetProviderFactory: ((NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider)?,
    private val mraidFileProvider: () -> File?,
    private val acceptExecutor: ScheduledExecutorService,
    private val requestExecutor: Executor,
    private val port: Int,
) {
    /**
     * Non-null only between start and stop; it doubles as the started flag and the source of
     * listeningPort.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Written by register on any thread while request threads read it; registering the same uuid
     * again replaces the earlier article.
     */
    private val articles = ConcurrentHashMap<UUID, NewsArticle>()

    /**
     * -1 when not started; otherwise the bound port, which differs from port when port is 0.
     */
    val listeningPort: Int
        get() = serverSocket?.localPort ?: -1

    fun register(article: NewsArticle) {
        articles[article.uuid()] = article
    }

    @Synchronized
    fun start() {
        // Together with @Synchronized this keeps a second start from binding again or launching a
        // second accept loop.
        if (serverSocket != null) return
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        // The loop checks the captured local socket, not the field, so it ends once that socket is
        // closed.
        acceptExecutor.execute {
            while (!socket.isClosed) {
                try {
                    // Blocks until a client connects; close() from stop makes accept throw, and
                    // that exception is not logged because the socket is closed.
                    val client = socket.accept()
                    requestExecutor.execute {
                        try {
                            serve(client)
                        } catch (e: IOException) {
                            Log.warn("Article server: $e")
                        }
                    }
                } catch (e: IOException) {
                    if (!socket.isClosed) Log.warn("Article server: $e")
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        // Closing unblocks the pending accept so the loop exits.
        serverSocket?.close()
        serverSocket = null
        acceptExecutor.shutdown()
    }

    private fun serve(client: Socket) {
        client.use { socket ->
            val requestLine = socket.getInputStream().bufferedReader().readLine() ?: return
            val parts = requestLine.split(" ")
            val out = socket.getOutputStream()
            // "GET /x HTTP/1.1" splits into three parts; any other method, or a line with fewer
            // than two parts, gets 405.
            if (parts.size < 2 || parts[0] != "GET") {
                respond(out, 405, "text/plain", "Method Not Allowed".toByteArray())
                return
            }
            // The query is dropped before decoding: "/id/app-assets/a%20b.png?v=2" becomes
            // "/id/app-assets/a b.png".
            val file = fileForPath(URLDecoder.decode(parts[1].substringBefore('?'), "UTF-8"))
            if (file == null || !file.isFile) {
                respond(out, 404, "text/plain", "Not Found".toByteArray())
            } else {
                // The file is read fully into memory so Content-Length is known before writing.
                respond(out, 200, mimeType(file.name, MimeTypeMap.getSingleton()), file.readBytes())
            }
        }
    }

    private fun fileForPath(path: String): File? {
        val segments = path.trimStart('/').split("/")
        // Exactly three segments are required, so deeper or shallower paths give 404.
        if (segments.size != 3 || segments[1] != "app-assets") return null
        val name = segments[2]
        // mraid.js is answered before the uuid is parsed, so any first segment works for it.
        if (name == "mraid.js") return mraidFileProvider()
        val uuid = try { UUID.fromString(segments[0]) } catch (e: IllegalArgumentException) { return null }
        val article = articles[uuid] ?: return null
        if (!article.hasAsset(name)) return null
        // Only names listed on the article are served; without a factory the result is null and
        // thus 404.
        return assetProviderFactory?.invoke(article, article.typeOfAsset(name))?.localFile(name)
    }

    private fun respond(out: OutputStream, status: Int, contentType: String, body: ByteArray) {
        val reason = when (status) { 200 -> "OK"; 404 -> "Not Found"; else -> "Method Not Allowed" }
        // Explicit length plus Connection: close lets the client stop at the body's end while use
        // closes the socket.
        out.write("HTTP/1.0 $status $reason\r\nContent-Type: $contentType\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }
}
