package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsItem

/**
 * Feed items grouped under one section title.
 */
data class NewsItemSection(val title: String, val items: List<NewsItem>)
