/*
 * Bundles asset access, date formatters, fonts, value scaling, namespace and typeface metrics into
 * one immutable EvaluationContext implementation.
 */
package fi.selbenix.maggio.library.n3k

data class DefaultContext(
    override val assetAccess: AssetAccess,
    override val dateFormatters: DateFormatters,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override val namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext
