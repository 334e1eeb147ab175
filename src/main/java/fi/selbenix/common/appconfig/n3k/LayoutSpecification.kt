package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

// Gson models of the feed layout JSON (app config key `news_layouts`, or an asset named by
// `news_layouts_asset`). Every property has a default, so Gson builds them through the no-argument
// constructor and absent keys keep their defaults. Expressions, nodes, text styles, colours and
// templates are read by the adapters of GsonSetup.kt.

data class LayoutSpecification(
    val enable: Boolean = false,
    val layoutModifiers: LayoutModifiers = LayoutModifiers(),
    val screenLayouts: List<ScreenLayout> = emptyList(),
    val fonts: List<FontSpec> = emptyList(),
    val colors: List<NamedColor> = emptyList(),
    val textStyles: Map<String, TextStyle> = emptyMap(),
    val templates: Map<String, Template> = emptyMap(),
    val dateFormats: Map<String, List<ConditionalDateFormat>> = emptyMap(),
    val ignoreArticles: ExpressionTreeNode? = null,
    val articleLayouts: List<ItemLayout> = emptyList(),
    val titleLayouts: List<ItemLayout> = emptyList(),
    val bannerLayouts: List<ItemLayout> = emptyList(),
)

/** One screen layout; the first whose conditional holds for the view is used. */
data class ScreenLayout(
    val conditional: ExpressionTreeNode? = null,
    val columns: Int = 1,
    val sides: ExpressionTreeNode? = null,
    val separator: ExpressionTreeNode? = null,
    val top: ExpressionTreeNode? = null,
    val bindings: List<Binding> = emptyList(),
)

data class Binding(val name: String = "", val value: ExpressionTreeNode? = null)

data class LayoutModifiers(
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval? = null,
    val forceUniformHeightInCarousel: Boolean = false,
    val forceUniformHeight: List<UniformHeight> = emptyList(),
    val smallGroupItemReordering: List<SmallGroupItemReordering> = emptyList(),
) {
    /** Rows where every item shows a placeholder in one of these image ids lose the placeholders. */
    data class AdjacentPlaceholderImageRemoval(val id: List<String> = emptyList())

    data class UniformHeight(val listLayoutStyle: String? = null, val requireCollection: Boolean = false)

    data class SmallGroupItemReordering(val conditional: ExpressionTreeNode? = null, val rule: Rule? = null) {
        enum class Rule {
            @SerializedName("flowTwoColumns") FLOW_TWO_COLUMNS,
        }
    }
}

data class FontSpec(
    val family: String = "",
    val weight: Int = 400,
    val style: FontStyle = FontStyle.NORMAL,
    /** System font family the face comes from; the family name itself when absent. */
    val typeface: String? = null,
)

enum class FontStyle {
    @SerializedName("normal") NORMAL,
    @SerializedName("italic") ITALIC,
}

data class NamedColor(val name: String = "", val variants: ColorVariants = ColorVariants())

/** A colour in `#RRGGBB` or `#AARRGGBB` form. */
data class ColorValue(val hex: String = "#000000") {
    val asColorInt: Int
        get() {
            val digits = hex.removePrefix("#")
            val value = digits.toLong(16)
            return if (digits.length <= 6) (0xff000000L or value).toInt() else value.toInt()
        }
}

data class ColorVariants(val light: ColorValue = ColorValue(), val dark: ColorValue = light)

/** Inline colour variants, or the name of a colour of the spec. */
data class ColorVariantsOrReference(val asValue: Value? = null, val asRef: Reference? = null) {
    data class Value(val variants: ColorVariants)
    data class Reference(val reference: String)
}

data class ConditionalDateFormat(
    val conditional: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("true", null))),
    val dateFormat: DateFormatPattern = DateFormatPattern(),
) {
    data class DateFormatPattern(val pattern: String = "")
}

sealed class TextStyle {
    data class Expression(val expr: ExpressionTreeNode) : TextStyle()
    data class Value(val value: TextStyleValue) : TextStyle()
}

data class TextStyleValue(
    val color: ColorVariantsOrReference = ColorVariantsOrReference(),
    val size: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(14)),
    val alignment: TextAlignment = TextAlignment.LEFT,
    val lineHeightMultiplier: ExpressionTreeNode? = null,
    val lineSpacing: ExpressionTreeNode? = null,
    val family: String = "",
    val weight: Int = 400,
    val style: FontStyle = FontStyle.NORMAL,
)

/** A text style whose fields are expressions over the template's parameters. */
data class TextStyleTemplate(
    val base: ExpressionTreeNode? = null,
    val alignment: ExpressionTreeNode? = null,
    val size: ExpressionTreeNode? = null,
    val family: ExpressionTreeNode? = null,
    val weight: ExpressionTreeNode? = null,
    val style: ExpressionTreeNode? = null,
    val color: ExpressionTreeNode? = null,
    val lineHeightMultiplier: ExpressionTreeNode? = null,
    val lineSpacing: ExpressionTreeNode? = null,
)

/** JSON: `{"parameters": [...], "expression": "..."}` or `{"parameters": [...], "textStyle": {...}}`. */
data class Template(val body: TemplateBody, val parameters: List<String>)

sealed class TemplateBody {
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()
}

data class ItemLayout(
    val conditional: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("true", null))),
    val columnSpan: ExpressionTreeNode? = null,
    val content: StylingContentNode = StylingContentNode(),
)

enum class GradientKind {
    @SerializedName("linear") LINEAR,
}

data class GradientPoint(val x: Double = 0.0, val y: Double = 0.0)

data class Gradient(
    val kind: GradientKind = GradientKind.LINEAR,
    val startPoint: GradientPoint = GradientPoint(),
    val endPoint: GradientPoint = GradientPoint(0.0, 1.0),
    val stops: List<Stop> = emptyList(),
) {
    data class Stop(val color: ExpressionTreeNode? = null, val location: Double = 0.0)
}

data class Padding(
    val left: ExpressionTreeNode? = null,
    val top: ExpressionTreeNode? = null,
    val right: ExpressionTreeNode? = null,
    val bottom: ExpressionTreeNode? = null,
)

data class PositionSwitch(
    val condition: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("true", null))),
    val x: ExpressionTreeNode? = null,
    val y: ExpressionTreeNode? = null,
    val midY: ExpressionTreeNode? = null,
    val firstBaseline: ExpressionTreeNode? = null,
)

data class Shadow(
    val color: ExpressionTreeNode,
    val radius: ExpressionTreeNode,
    val offsetX: ExpressionTreeNode,
    val offsetY: ExpressionTreeNode,
)

/** The children of a styling or forEach node; in JSON a plain array. */
data class NodeContent(val content: List<ContentNode> = emptyList())

/** A node of an item layout; in JSON an object whose "type" names the kind. */
sealed class ContentNode {
    abstract val includeIf: ExpressionTreeNode?
}

data class StylingContentNode(
    override val includeIf: ExpressionTreeNode? = null,
    val id: String? = null,
    val bindings: List<Binding> = emptyList(),
    val x: ExpressionTreeNode? = null,
    val y: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val maxY: ExpressionTreeNode? = null,
    val minHeight: ExpressionTreeNode? = null,
    val positionSwitch: List<PositionSwitch>? = null,
    val padding: Padding? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val cornerRadius: ExpressionTreeNode? = null,
    val shadow: Shadow? = null,
    val tapTarget: ExpressionTreeNode? = null,
    val float: String? = null,
    val squeezeOrder: List<String> = emptyList(),
    val content: NodeContent = NodeContent(),
) : ContentNode()

data class TextNode(
    override val includeIf: ExpressionTreeNode? = null,
    val id: String? = null,
    val source: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.String("")),
    val textStyle: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("body", null))),
    /** Date format name (for a date source) or text expression (for an article source). */
    val format: ExpressionTreeNode? = null,
    val x: ExpressionTreeNode? = null,
    val y: ExpressionTreeNode? = null,
    val midY: ExpressionTreeNode? = null,
    val firstBaseline: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val maxWidth: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val positionSwitch: List<PositionSwitch>? = null,
    val padding: Padding? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val tapTarget: ExpressionTreeNode? = null,
) : ContentNode()

data class ImageNode(
    override val includeIf: ExpressionTreeNode? = null,
    val id: String? = null,
    val source: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.String("")),
    val fallbackImage: ExpressionTreeNode? = null,
    val x: ExpressionTreeNode? = null,
    val y: ExpressionTreeNode? = null,
    val midY: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode? = null,
    val mode: Mode = Mode.FILL,
    val imageCrop: Crop = Crop.NONE,
    /** Query parameters the image URL maker adds when it asks the image server for a size. */
    val sizeParameters: Map<String, String>? = null,
    val positionSwitch: List<PositionSwitch>? = null,
    val padding: Padding? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val tapTarget: ExpressionTreeNode? = null,
) : ContentNode() {
    enum class Mode {
        @SerializedName("fit") FIT,
        @SerializedName("fill") FILL,
    }

    enum class Crop {
        @SerializedName("none") NONE,
        @SerializedName("circle") CIRCLE,
    }
}

data class RectangleNode(
    override val includeIf: ExpressionTreeNode? = null,
    val id: String? = null,
    val x: ExpressionTreeNode? = null,
    val y: ExpressionTreeNode? = null,
    val midY: ExpressionTreeNode? = null,
    val width: ExpressionTreeNode? = null,
    val height: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(0)),
    val gradient: Gradient? = null,
    val positionSwitch: List<PositionSwitch>? = null,
    val backgroundColor: ExpressionTreeNode? = null,
    val tapTarget: ExpressionTreeNode? = null,
) : ContentNode()

data class ForEachNode(
    override val includeIf: ExpressionTreeNode? = null,
    val source: ExpressionTreeNode = ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("nil", null))),
    val content: NodeContent = NodeContent(),
) : ContentNode()

/** Takes the extra height of a styling with a fixed or minimum height. */
data class SpacerNode(override val includeIf: ExpressionTreeNode? = null) : ContentNode()

enum class TextSide { LEFT, CENTER, RIGHT }
