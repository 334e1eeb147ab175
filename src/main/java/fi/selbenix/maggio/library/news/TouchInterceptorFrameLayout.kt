/*
 * A FrameLayout that offers short taps to tapHandler before its children see them.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var tapHandler: ((event: MotionEvent?) -> Boolean)? = null
    private var startClickTime: Long = 0

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis();
        } else if (event?.action == MotionEvent.ACTION_UP && System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3) {
            // Returning true takes the gesture from the child, which then gets a cancel; with no
            // handler the child handles it normally.
            return tapHandler?.invoke(event) ?: false;
        }
        return super.onInterceptTouchEvent(event)
    }
}
