package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * The view of one laid-out news list item.
 */
class NewsItemView(context: Context) : FrameLayout(context)
