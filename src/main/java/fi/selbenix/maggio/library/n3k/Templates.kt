/*
 * Turns template specs into macros keyed by name. An expression body becomes an ExpressionMacro
 * and a text style body becomes a TextStyleMacro, and each macro keeps the template's parameters.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody

internal val textAlignmentsNamespace = lazy { createTextAlignmentsNamespace() }

private fun makeMacro(template: Template): Macro {
    return when (val body = template.body) {
        is TemplateBody.Expression -> ExpressionMacro(body.expr, template.parameters)
        is TemplateBody.TextStyle -> {
            val newRoot = body.textStyleTemplate
            return TextStyleMacro(newRoot, template.parameters)
        }
    }
}

/**
 * Maps are applied in list order, so a name found in more than one map ends up with the template
 * from the later map.
 */
internal fun makeMacrosDict(templatesList: List<Map<String, Template>>): Map<String, Macro> {
    val d = mutableMapOf<String, Macro>()

    templatesList.forEach { templates ->
        templates.forEach { (name, template) ->
            d[name] = makeMacro(template)
        }
    }

    return d
}
