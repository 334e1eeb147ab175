/*
 * Keeps reusable views for the news list in five stacks: plain frames, label wrappers, image
 * cards, gradients and style cards. Each dequeue pops the most recently returned view of its kind
 * or builds a new one. returnViewHierarchy walks a view tree depth first; it detaches each view,
 * clears its background and pushes the pooled kinds back while their stack is below the cap. Each
 * image card carries a CancelToken for its current load: the token is cancelled when the card is
 * returned and replaced when the card is dequeued again. GradientView maps two fractional points
 * to one of GradientDrawable's eight orientations.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint
import kotlin.math.atan2

/**
 * Reuses the plain views the news list's items are built from, up to 20 of each kind.
 */
class News3000ViewPool(private val context: Context) {
    /**
     * A cap for each kind. A view returned to a full stack is simply not kept.
     */
    private val limit = 20
    private val views = ArrayDeque<FrameLayout>()
    private val labels = ArrayDeque<LabelWrapperView>()
    private val images = ArrayDeque<ImageCardView>()
    private val gradients = ArrayDeque<GradientView>()
    private val styles = ArrayDeque<StyleCardView>()

    fun dequeueView(): FrameLayout = views.removeLastOrNull() ?: FrameLayout(context)

    fun dequeueLabelWrapper(): LabelWrapperView = labels.removeLastOrNull() ?: LabelWrapperView(context)

    /**
     * A returned card's token is already cancelled and would run any new whenCancelled action at
     * once, so a reused card gets a fresh token.
     */
    fun dequeueImageView(): ImageCardView = images.removeLastOrNull()?.also { it.cancelToken = CancelToken() } ?: ImageCardView(context)

    fun dequeueGradientView(): GradientView = gradients.removeLastOrNull() ?: GradientView(context)

    fun dequeueStyleView(): StyleCardView = styles.removeLastOrNull() ?: StyleCardView(context)

    /**
     * Detaches the view and its pooled descendants and keeps them for reuse. A cancelled image
     * view stops its pending load.
     */
    fun returnViewHierarchy(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // Label wrappers and image cards keep their own inner TextView or ImageView. Other groups
        // are emptied recursively. The children are copied to a list first, because each recursive
        // call removes a child from this parent and shifts the indexes.
        if (view is ViewGroup && view !is LabelWrapperView && view !is ImageCardView) {
            (0 until view.childCount).map { view.getChildAt(it) }.forEach { returnViewHierarchy(it) }
        }
        // Resets the background to transparent, so a reused view does not keep its previous color
        // or gradient drawable.
        view.setBackgroundColor(0)
        when (view) {
            is LabelWrapperView -> if (labels.size < limit) labels.addLast(view)
            is ImageCardView -> {
                // Runs the load's registered actions before the card is cleared and possibly
                // reused.
                view.cancelToken.cancel()
                view.imageView.setImageDrawable(null)
                if (images.size < limit) images.addLast(view)
            }
            is GradientView -> if (gradients.size < limit) gradients.addLast(view)
            is StyleCardView -> if (styles.size < limit) styles.addLast(view)
            // Plain frames only: an item view or a banner's frame is not a styling view.
            else -> if (views.size < limit && view.javaClass == FrameLayout::class.java) views.addLast(view as FrameLayout)
        }
    }
}

/**
 * Cancellation of one image load; whenCancelled runs at once if already cancelled.
 */
class CancelToken {
    /**
     * Once set it is never reset, which is why a reused image card needs a new token.
     */
    var isCancelled: Boolean = false
        private set
    private val actions = mutableListOf<() -> Unit>()

    fun whenCancelled(action: () -> Unit) {
        // An action added after cancel runs immediately on the caller's thread and is not stored.
        if (isCancelled) action() else actions.add(action)
    }

    fun cancel() {
        // A second cancel does nothing, so each registered action runs at most once.
        if (isCancelled) return
        isCancelled = true
        actions.forEach { it() }
        actions.clear()
    }
}

/**
 * A frame holding one TextView. The pool treats it as a leaf and never pools the label separately.
 */
class LabelWrapperView(context: Context) : FrameLayout(context) {
    val label: TextView = TextView(context)

    init {
        addView(label)
    }
}

/**
 * A borderless card whose image fills it. The card's token belongs to whichever load is currently
 * filling imageView.
 */
class ImageCardView(context: Context) : CardView(context) {
    val imageView: ImageView = ImageView(context)
    var cancelToken: CancelToken = CancelToken()

    init {
        cardElevation = 0f
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}

class StyleCardView(context: Context) : CardView(context) {
    init {
        cardElevation = 0f
    }
}

/**
 * A linear gradient between two points given in fractions of the view's size.
 */
class GradientView(context: Context) : FrameLayout(context) {
    fun setGradient(
        start: LayoutPoint,
        end: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode,
    ) {
        // Degrees in the range -180 to 180 from start to end. View y grows downward, so positive
        // angles point down.
        val angle = Math.toDegrees(atan2(end.y - start.y, end.x - start.x))
        // Adding 360 keeps the value positive, and 22.5 centres each 45-degree sector. Start (0,0)
        // to end (1,1) gives 45, then 427.5 % 360 = 67.5, then /45 = 1.5, which is 1, so TL_BR. An
        // end of (0,1) gives 2.5, so TOP_BOTTOM. An end of (-1,0) gives 180, then 202.5 / 45 =
        // 4.5, so RIGHT_LEFT.
        val orientation = when (((angle + 360 + 22.5) % 360 / 45).toInt()) {
            0 -> GradientDrawable.Orientation.LEFT_RIGHT
            1 -> GradientDrawable.Orientation.TL_BR
            2 -> GradientDrawable.Orientation.TOP_BOTTOM
            3 -> GradientDrawable.Orientation.TR_BL
            4 -> GradientDrawable.Orientation.RIGHT_LEFT
            5 -> GradientDrawable.Orientation.BR_TL
            6 -> GradientDrawable.Orientation.BOTTOM_TOP
            else -> GradientDrawable.Orientation.BL_TR
        }
        val drawable = GradientDrawable(orientation, colors.map { it.color(colorMode) }.toIntArray())
        // Explicit stop positions need one location per color and setColors(int[], float[]), which
        // exists from API 29. Otherwise the drawable keeps the colors spread as constructed.
        if (locations.size == colors.size && android.os.Build.VERSION.SDK_INT >= 29) {
            drawable.setColors(colors.map { it.color(colorMode) }.toIntArray(), locations.map { it.toFloat() }.toFloatArray())
        }
        // Replaces any previous background. returnViewHierarchy clears it again when the view goes
        // back to the pool.
        background = drawable
    }
}
