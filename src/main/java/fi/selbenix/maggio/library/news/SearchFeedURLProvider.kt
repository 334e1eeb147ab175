package fi.selbenix.maggio.library.news

import java.net.URLEncoder

/**
 * Makes a search URL from the tab group's search_base_url: "{query}" in the template is replaced by
 * the encoded query, otherwise the query is appended. A blank query gives null.
 */
class SearchFeedURLProvider(private val template: String) {
    fun getUrl(query: String): String? {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return null
        val encoded = URLEncoder.encode(trimmed, "UTF-8")
        return if (template.contains(QUERY_PLACEHOLDER)) template.replace(QUERY_PLACEHOLDER, encoded) else template + encoded
    }

    private companion object {
        const val QUERY_PLACEHOLDER = "{query}"
    }
}
