/*
 * Exposes a text style to evaluation under the one name "font"; its font wrapper is built once on
 * first use and reused.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceTextStyleWrapper(
    val textStyle: DisplayTextStyle,
) : EvaluationNamespace {
    val fontInfo: EvaluationNamespaceFontInfoWrapper by lazy {
        EvaluationNamespaceFontInfoWrapper(textStyle = textStyle)
    }

    override fun get(name: String): Any? =
        when (name) {
            "font" -> fontInfo
            else -> null
        }
}
