package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The swiper's ViewPager (layouts m_library_swiper and m_library_swiper_compact).
 */
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
