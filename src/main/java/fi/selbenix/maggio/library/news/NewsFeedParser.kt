/*
 * Turns feed JSON into a NewsFeed through one shared Gson instance. Its adapters choose the
 * concrete class of each NewsItem, read dates with DateTypeDeserializer and turn a JSON string
 * into its UTF-8 bytes wherever a ByteArray is expected.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.nio.charset.StandardCharsets
import java.util.Date

/**
 * Parses news feed JSON. Items whose "type" is "ad" become banner ads, all others articles; an
 * article's content_html_document is a string.
 */
object NewsFeedParser {
    /**
     * Built once and reused for every parse. A ByteArray value that is an object or an array
     * becomes null instead of failing the parse.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
        .registerTypeAdapter(ByteArray::class.java, JsonDeserializer { json, _, _ ->
            if (json.isJsonPrimitive) json.asString.toByteArray(StandardCharsets.UTF_8) else null
        })
        .registerTypeAdapter(NewsItem::class.java, JsonDeserializer<NewsItem> { json, _, context ->
            val type = json.asJsonObject.get("type")?.takeIf { it.isJsonPrimitive }?.asString
            // A missing or non-primitive "type" gives null here, so such an item takes the article
            // branch.
            if (type == "ad") {
                context.deserialize<NewsBannerAd>(json, NewsBannerAd::class.java)
            } else {
                context.deserialize<NewsArticle>(json, NewsArticle::class.java)
            }
        })
        .create()

    /**
     * Null for null or malformed data.
     */
    fun parseNewsFeed(data: String?): NewsFeed? {
        if (data == null) return null
        return try {
            gson.fromJson(data, NewsFeed::class.java)
        } catch (e: JsonParseException) {
            // Only Gson's parse failures, syntax errors included, are caught and turned into null.
            // Any other exception reaches the caller.
            Log.warn("Malformed news feed: $e")
            null
        }
    }
}
