package fi.selbenix.maggio.library.news.layouts;

import android.graphics.Rect;
import android.view.View;

import java.util.List;

import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsItem;
import fi.selbenix.maggio.library.news.NewsListAdapter;

/**
 * Arranges feed items into the classic news list: which list items there are, how many columns,
 * which view type each article gets and the spacing and dividers between cells.
 */
public interface NewsListColumnLayouter {
    List<NewsListAdapter.NewsListItem> createListItems(List<NewsItem> items, String title);

    int getSpanCount();

    int getSpanSizeForViewType(int viewType);

    Rect getCellMargins(View cellView, NewsListAdapter.ViewType viewType, int previousViewType, int nextViewType);

    int getInnerPaddingForSmallItems();

    NewsListAdapter.ViewType getViewTypeForArticle(NewsArticle article);

    int horizontalPadding();

    int horizontalPaddingForSeparator(int viewType);

    boolean viewTypeNeedsBottomDivider(int viewType, int nextViewType, int viewTypeAfterNext);

    boolean articleIsSuitableForPlaceholderImage(NewsArticle article);
}
