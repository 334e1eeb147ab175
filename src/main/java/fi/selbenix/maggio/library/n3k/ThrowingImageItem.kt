/*
 * Builds one image display item from an image node for a given evaluation context, or returns null
 * when includeIf is false, when no image can be chosen or when no height can be worked out. The
 * source is tried as a URL, a string, a drawable and then a drawable wrapper. For articles whose
 * placeholder is not omitted, the node's fallback image is used instead. Width and height each
 * come from the node if it gives them, and are otherwise derived from the drawable or the article.
 * The finished item is stored in the namespace under its id.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ImageNode

internal class ThrowingImageItem(
    val calculator: SizeCalculator,
    private val node: ImageNode,
    private val namespace: SplitNamespace,
    val availableHeight: Double?,
    val availableWidth: Double,
    private val itemInfo: ItemInfo?,
    private val layoutModifiers: StylingLayoutModifiers
) : (EvaluationContext) -> DisplayItem.Image? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Image? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }
        val evaluator = ImageEvaluator(evaluationContext)
        // The rounded-value helper and the self modifier both take this item, and the modifier is
        // registered on the namespace before any width or height expression is evaluated.
        val roundedValue = ImageRoundedValue(this)
        namespace.modifySelf(ImageSelfModifier(this))

        val backgroundColor = node.backgroundColor?.let { evaluator(it) }
        val color = backgroundColor?.let { calculator.color(it) }

        val source = evaluator(node.source)
        // The first selection that is not null wins, so a source that parses as a URL never
        // reaches the string or drawable checks.
        val selectedImage = UrlSelection(source)
            ?: StringSelection(source)
            ?: DrawableSelection(source)
            ?: DrawableWrapperSelection(source)
            ?: if (itemInfo is ItemInfo.Article && !layoutModifiers.shouldOmitPlaceholder(itemInfo.info.article.uuid())) {
                // This branch runs only for an article whose uuid is not in the omit-placeholder
                // set; a fallback that is neither a Drawable nor a wrapper makes the whole invoke
                // return null.
                val image = calculator.optionalEvaluate(node.fallbackImage, node, "fallbackImage", namespace)
                when (image) {
                    is Drawable -> ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(image), isFallback = true)
                    is EvaluationNamespaceDrawableWrapper -> ImageSelectionInfo(DisplayItem.Image.ImageContent.Image(image.drawable), isFallback = true)
                    else -> {
                        calculator.log.warn("No source or fallback image found for article")
                        return null
                    }
                }
            } else {
                // Non-article items and articles with omitted placeholders end up here and are
                // rejected by the null check below.
                null
            }

        if (selectedImage == null) {
            calculator.log.warn("No source image found")
            return null
        }

        val imageContent = selectedImage.imageContent
        // Width order is node width, then the drawable's scaled intrinsic width, then
        // availableWidth. Fallback images skip the intrinsic width, and so does a negative
        // intrinsic width (no intrinsic size); both use availableWidth.
        val width = calculator.optionalEvaluate(node.width, node, "width", namespace)?.let { roundedValue(it) }
            ?: when (selectedImage.isFallback) {
                true -> null
                false -> (selectedImage.imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.takeIf { it.intrinsicWidth >= 0 }?.let { drawable ->
                    calculator.scaler.scalePixels(drawable.intrinsicWidth.toDouble())
                }
            }
            ?: availableWidth

        // Without a node height, the drawable keeps its aspect ratio: a width of 300 and a scaled
        // intrinsic size of 150x100 give a scale of 2 and a height of rounder(200).
        val height = calculator.optionalEvaluate(node.height, node, "height", namespace)?.let { roundedValue(it) }
            ?: (imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let { drawable ->
                val scale = width / calculator.scaler.scalePixels(drawable.intrinsicWidth.toDouble())
                calculator.rounder(calculator.scaler.scalePixels(drawable.intrinsicHeight.toDouble()) * scale)
            } ?:
            (itemInfo as? ItemInfo.Article)?.info?.article?.let {
                // Article dimensions are used only when both are positive: a width of 300 with a
                // 1200x800 image gives a ratio of 1.5 and a height of 200.
                if (it.imageWidth > 0 && it.imageHeight > 0) {
                    calculator.rounder(width / (it.imageWidth / it.imageHeight.toDouble()))
                } else {
                    null
                }
            }

        if (height == null) {
            calculator.log.warn("Couldn't determine height for image", null)
            return null
        }

        RAssert.assert(!height.isNaN())

        return DisplayItem.Image(
            backgroundColor = color ?: DisplayColorVariants.clear,
            imageContent = imageContent,
            id = node.id,
            midY = node.midY,
            mode = node.mode,
            imageCrop = node.imageCrop,
            padding = node.padding?.let { calculator.edgeInsets(it, namespace).rounded(calculator.rounder) } ?: EdgeInsets.zero,
            positionSwitch = node.positionSwitch,
            size = Size(width, height),
            sizeParameters = node.sizeParameters,
            tapTarget = node.tapTarget?.let { evaluator(it) },
            x = node.x,
            y = node.y,
            isFallback = selectedImage.isFallback
        ).also {
            // Registering under the id lets later nodes evaluated in this namespace refer to this
            // image.
            val id = it.id
            if (id != null) {
                namespace[id] = it
            }
        }
    }
}
