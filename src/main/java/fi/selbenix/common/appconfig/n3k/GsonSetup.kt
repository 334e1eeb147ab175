/*
 * Deserializes the layout JSON into its models. registerTypeAdapters installs an adapter for each
 * polymorphic or shorthand JSON shape, and each adapter either builds its value directly or hands
 * the element back to Gson through context.deserialize for a concrete class. Expressions arrive as
 * JSON primitives and go through ExpressionParser, node objects dispatch on their type field, and
 * colours accept either a string or a light/dark object. Failures surface as JsonParseException.
 */
@file:JvmName("GsonSetupKt")

package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Registers the adapters the layout JSON needs: expressions are strings (or JSON numbers and
 * booleans), content nodes are objects with a "type", text styles are objects or expressions,
 * colours are "#RRGGBB" strings and colour references are names.
 */
fun registerTypeAdapters(builder: GsonBuilder): GsonBuilder = builder
    .registerTypeHierarchyAdapter(ExpressionTreeNode::class.java, ExpressionDeserializer)
    .registerTypeAdapter(ContentNode::class.java, ContentNodeDeserializer)
    .registerTypeAdapter(NodeContent::class.java, NodeContentDeserializer)
    .registerTypeAdapter(TextStyle::class.java, TextStyleDeserializer)
    .registerTypeAdapter(Template::class.java, TemplateDeserializer)
    .registerTypeAdapter(ColorValue::class.java, JsonDeserializer { json, _, _ -> ColorValue(json.asString) })
    .registerTypeAdapter(ColorVariants::class.java, ColorVariantsDeserializer)
    .registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer)

/**
 * Registered as a hierarchy adapter, so fields declared as a subclass such as Operation also come
 * through here.
 */
private object ExpressionDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ExpressionTreeNode {
        // JSON objects and arrays are rejected.
        val primitive = json as? JsonPrimitive ?: throw JsonParseException("Expression must be a string or a number: $json")
        return when {
            // true and false become references named "true" and "false", the same form the models
            // use for their default conditional.
            primitive.isBoolean -> ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference(primitive.asBoolean.toString(), null)))
            primitive.isNumber -> {
                val text = primitive.asString
                // Number text without a point or exponent stays an Int when it fits: 16 gives an
                // Int, while 16.0 and 3000000000 give a Double.
                val number: Number = if (text.contains('.') || text.contains('e') || text.contains('E')) primitive.asDouble else text.toIntOrNull() ?: primitive.asDouble
                ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(number))
            }
            else -> try {
                // Any other primitive is parsed as expression text, and parser errors are
                // rewrapped so Gson reports them as JsonParseException.
                ExpressionParser(primitive.asString).parse()
            } catch (e: ExpressionParseError) {
                throw JsonParseException(e.message, e)
            }
        }
    }
}

private object ContentNodeDeserializer : JsonDeserializer<ContentNode> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ContentNode {
        // A missing type field yields null and falls through to the error branch.
        val type = json.asJsonObject.get("type")?.asString
        val nodeClass = when (type) {
            "styling" -> StylingContentNode::class.java
            "text" -> TextNode::class.java
            "image" -> ImageNode::class.java
            "rectangle" -> RectangleNode::class.java
            "forEach" -> ForEachNode::class.java
            "spacer" -> SpacerNode::class.java
            else -> throw JsonParseException("Unknown node type $type")
        }
        // Deserializing as the concrete class does not re-enter this adapter, because
        // registerTypeAdapter binds ContentNode exactly and not its subclasses.
        return context.deserialize(json, nodeClass)
    }
}

private object NodeContentDeserializer : JsonDeserializer<NodeContent> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NodeContent {
        // Accepts either a bare array or an object with a content array; if content is absent, the
        // list is empty.
        val array = if (json.isJsonArray) json else json.asJsonObject.get("content")
        return NodeContent(array?.asJsonArray?.map { context.deserialize<ContentNode>(it, ContentNode::class.java) } ?: emptyList())
    }
}

private object TextStyleDeserializer : JsonDeserializer<TextStyle> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TextStyle =
        if (json.isJsonObject) {
            // An object is a full style, while a string such as "body" goes through the expression
            // adapter.
            TextStyle.Value(context.deserialize(json, TextStyleValue::class.java))
        } else {
            TextStyle.Expression(context.deserialize(json, ExpressionTreeNode::class.java))
        }
}

private object TemplateDeserializer : JsonDeserializer<Template> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Template {
        val obj = json.asJsonObject
        val parameters: List<String> = obj.get("parameters")?.let {
            // The anonymous TypeToken subclass keeps the generic List<String> type for Gson.
            context.deserialize(it, object : TypeToken<List<String>>() {}.type)
        } ?: emptyList()
        val body = when {
            // When both keys are present, expression wins.
            obj.has("expression") -> TemplateBody.Expression(context.deserialize(obj.get("expression"), ExpressionTreeNode::class.java))
            obj.has("textStyle") -> TemplateBody.TextStyle(context.deserialize(obj.get("textStyle"), TextStyleTemplate::class.java))
            else -> throw JsonParseException("Template needs an expression or a textStyle: $json")
        }
        return Template(body, parameters)
    }
}

/** A single colour string serves both modes; an object gives "light" and optionally "dark". */
private object ColorVariantsDeserializer : JsonDeserializer<ColorVariants> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ColorVariants {
        if (json.isJsonPrimitive) {
            return ColorVariants(ColorValue(json.asString))
        }
        val obj = json.asJsonObject
        val light = ColorValue(obj.get("light").asString)
        // Without dark, both modes share the light value.
        return ColorVariants(light, obj.get("dark")?.let { ColorValue(it.asString) } ?: light)
    }
}

/** "#..." or an object is an inline colour; any other string names a colour of the spec. */
private object ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ColorVariantsOrReference =
        if (json.isJsonPrimitive && !json.asString.startsWith("#")) {
            ColorVariantsOrReference(asRef = ColorVariantsOrReference.Reference(json.asString))
        } else {
            // Exactly one of asValue and asRef is set by this adapter.
            ColorVariantsOrReference(asValue = ColorVariantsOrReference.Value(context.deserialize(json, ColorVariants::class.java)))
        }
}
