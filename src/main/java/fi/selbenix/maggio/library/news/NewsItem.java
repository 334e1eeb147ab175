/*
 * Lets list code tell articles from ads and compare items shallowly.
 */
package fi.selbenix.maggio.library.news;

public interface NewsItem
{
    enum NewsItemType {ARTICLE, AD}

    NewsItemType getItemType();

    boolean shallowCompare(NewsItem other);
}
