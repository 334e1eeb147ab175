package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import fi.selbenix.common.appconfig.n3k.Binding
import fi.selbenix.common.appconfig.n3k.FontSpec
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/** Reads layout data and images of the asset pack; the caching kind keeps decoded images. */
class AssetAccess private constructor(private val assetPack: AssetPack, private val caching: Boolean) {
    private val drawables = ConcurrentHashMap<String, Drawable>()

    fun data(name: String): ByteArray? = assetPack.getDataFile(name)

    fun drawable(name: String): Drawable? {
        if (!caching) {
            return assetPack.getDrawable(name)
        }
        drawables[name]?.let { return it }
        return assetPack.getDrawable(name)?.also { drawables[name] = it }
    }

    companion object {
        fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess = AssetAccess(assetPack, true)
        fun fromAssetPack(assetPack: AssetPack): AssetAccess = AssetAccess(assetPack, false)
    }
}

/** The fonts a spec declares; a style asks for family, style and weight, and gets the nearest weight. */
class Fonts(private val fonts: List<FontSpec>) {
    private val typefaces = ConcurrentHashMap<TypefaceKey, Typeface>()

    fun fontDescriptor(textStyleValue: TextStyleValue, size: Double): FontDescriptor? =
        fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, size)

    fun fontDescriptor(family: String, style: FontStyle, weight: Int, size: Double): FontDescriptor? {
        val spec = fonts.filter { it.family == family && it.style == style }.minByOrNull { abs(it.weight - weight) } ?: return null
        val typeface = typefaces.getOrPut(TypefaceKey(spec.family, spec.weight, spec.style)) { makeTypeface(spec) }
        return FontDescriptor(typeface, size)
    }

    private fun makeTypeface(spec: FontSpec): Typeface {
        val italic = spec.style == FontStyle.ITALIC
        val base = Typeface.create(spec.typeface ?: spec.family, if (italic) Typeface.ITALIC else Typeface.NORMAL)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(base, spec.weight, italic)
        } else {
            Typeface.create(base, if (spec.weight >= 600) (if (italic) Typeface.BOLD_ITALIC else Typeface.BOLD) else base.style)
        }
    }

    companion object {
        fun make(layoutSpec: LayoutSpecification): Fonts = Fonts(layoutSpec.fonts)
    }
}

/**
 * Converts between layout units (dp) and pixels. Units of number atoms: dp and pt are layout
 * units, px are pixels, sp are dp times the text scale.
 */
class ValueScaler(val scale: Double, val textScale: Double) {
    /** The value of `textSizeMultiplier`. */
    val screenScale: Double
        get() = textScale

    fun scale(number: Number, unit: String): Any? = when (unit) {
        "dp", "pt" -> number.toDouble()
        "px" -> scalePixels(number.toDouble())
        "sp" -> number.toDouble() * textScale
        else -> throw EvaluationError.BadType("unit dp, pt, px or sp", unit)
    }

    fun dpToPixels(value: Double): Double = value * scale

    fun scaleTextSizeToPixels(size: Double): Double = size * textScale * scale

    fun scalePixels(pixels: Int): Double = pixels / scale
    fun scalePixels(pixels: Float): Double = pixels / scale
    fun scalePixels(pixels: Double): Double = pixels / scale
}

/** Named values a styling (or screen layout) adds for its content. */
class Bindings(val values: Map<String, Any>) {
    /** Runs [block] in a new namespace layer holding the bindings; writes in it stay in that layer. */
    fun <T> run(namespace: SplitNamespace, block: (SplitNamespace) -> T): T = block(SplitNamespace(namespace, values))

    companion object {
        /** Evaluates the bindings in order, each seeing the earlier ones; a failing one is logged and left out. */
        internal fun tryWithSpecBindings(specBindings: List<Binding>, log: StylingLog, context: EvaluationContext): Bindings {
            val values = LinkedHashMap<String, Any>()
            val bindingContext = context.withOverlayNamespace(MapNamespace(values))
            for (binding in specBindings) {
                try {
                    binding.value?.let { evaluate(it, bindingContext) }?.let { values[binding.name] = it }
                } catch (e: Exception) {
                    log.warn("Error evaluating binding", e, mapOf("name" to binding.name))
                }
            }
            return Bindings(values)
        }

        fun makeWithNames(names: Map<String, Any?>, context: EvaluationContext): Bindings =
            Bindings(names.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
    }
}

/** The macros of a spec's templates. */
class Templates(layoutSpec: LayoutSpecification) {
    val macros: Map<String, Macro> = makeMacrosDict(listOf(layoutSpec.templates))
}

internal fun createTextAlignmentsNamespace(): EvaluationNamespace =
    MapNamespace(TextAlignment.values().associateBy { it.name.lowercase() })

internal fun makeNamespaceMapWithStringListToAny(colors: Map<String, DisplayColorVariants>): Map<String, Any> = HashMap(colors)
