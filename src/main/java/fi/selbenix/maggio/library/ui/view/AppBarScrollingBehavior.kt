package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * The swiper's app bar behaviour: it scrolls away with the content only when the config asks to
 * hide the header on scroll; otherwise it stays put.
 */
class AppBarScrollingBehavior(
    context: Context,
    attrs: AttributeSet?,
    private val hideHeaderOnScroll: Boolean,
) : AppBarLayout.Behavior(context, attrs) {

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int,
    ): Boolean {
        return hideHeaderOnScroll && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
    }
}
