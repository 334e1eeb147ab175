/*
 * Builds the table of names that layout expressions can use. Standard functions, screen layouter
 * bindings and template macros go in first. Spec colors are built into their own map, and each
 * spec text style is then made in a context whose reads check those colors before the names
 * gathered so far. Colors, the text styles that could be made, spec date formats and the screen
 * scale are added last, so when names clash a later group replaces an earlier one.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics
): MutableMap<String, Any> {
    val d = mutableMapOf<String, Any>()

    d.putAll(makeStandardFunctionsMap())

    // bindings
    d.putAll(screenLayouter.bindings.values)

    // macros.
    val macros = Templates(layoutSpec).macros
    d.putAll(macros)

    // colors
    val colorsOfNamesList = layoutSpec.colors.map { Pair(it.name, DisplayColorVariants.specColors(it.variants)) }
    val colorsOfNames = makeNamespaceMapWithStringListToAny(mapOf(*colorsOfNamesList.toTypedArray()))

    // text styles are evaluated against the names collected so far and the colors
    val namespace = DefaultContext(
        assetAccess = assetAccess,
        dateFormatters = dateFormatters,
        fonts = fonts,
        scaler = scaler,
        namespace = SplitNamespace(MapNamespace(d), colorsOfNames),
        typefaceMetrics = typefaceMetrics
    )

    val textStylesList: MutableList<Pair<String, EvaluationNamespaceTextStyleWrapper>> = mutableListOf()

    layoutSpec.textStyles
        .mapNotNull { (key, value) ->
            val textStyle = DisplayTextStyle.make(
                specTextStyle = value,
                log = log,
                typefaceMetrics = typefaceMetrics,
                context = namespace
            )

            // A text style that cannot be made is dropped, so its key is absent from the result
            // rather than mapped to null.
            if(textStyle == null) {
                null
            } else {
                Pair(key, EvaluationNamespaceTextStyleWrapper(textStyle))
            }
        }.toCollection(textStylesList)

    d.putAll(colorsOfNames)
    d.putAll(mapOf(*textStylesList.toTypedArray()))
    d.putAll(dateFormatters.specDateFormats)
    // Set last, so this key holds the screen scale even if an earlier group used the same name.
    d["textSizeMultiplier"] = scaler.screenScale
    return d
}
