/*
 * Assembles a Driver for one view by first building a ScreenLayouter from the layout spec and view
 * info; when none is found it logs a warning and returns null. Otherwise one ScreenLayouter,
 * scaler, set of date formatters and typeface metrics are shared by the column, placement and size
 * calculators. The factory's own article date formatter and clock go only to size calculation.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

internal data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val typefaceMetrics: TypefaceMetrics
) {
    fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        threshold: Double,
        viewInfo: ViewInfo
    ): Driver? {
        // Date formatters come from the layout spec and are shared by the layouter, the evaluation
        // context and both calculators.
        val dateFormatters = DateFormatters.makeFromLayoutSpec(layoutSpec)
        val screenLayouter = ScreenLayouter.make(
            assetAccess,
            dateFormatters,
            layoutSpec,
            log,
            viewInfo,
            threshold,
            typefaceMetrics
        ) ?: run {
            log.warn(
                "Couldn't find a screen layout for view",
                context = mapOf(
                    "viewInfo" to viewInfo
                )
            )
            return null
        }

        // The same threshold is passed both to ScreenLayouter.make and to the scaler.
        val scaler = ValueScaler(viewInfo.scale, threshold)
        // The base context starts with no fonts and EmptyNamespace. Placement swaps in its own
        // namespace through placeCalc.
        val context = DefaultContext(
            assetAccess,
            dateFormatters,
            Fonts(emptyList()),
            scaler,
            EmptyNamespace,
            typefaceMetrics
        )
        // Makes the driver's context with the namespace placement expressions are evaluated in.
        val placeCalc = { ns: EvaluationNamespace -> context.copy(namespace = ns) }

        // Only the placement calculator receives the layouter's rounder.
        return Driver(
            columnCalc = ColumnPositionCalculator(screenLayouter),
            log = log,
            placementCalculator = PlacementCalculator(
                assetAccess,
                dateFormatters,
                layoutSpec,
                log,
                placeCalc,
                screenLayouter.makeRounder(),
                scaler,
                screenLayouter,
                typefaceMetrics
            ),
            screenLayouter = screenLayouter,
            sizeCalculator = SizeCalculator.make(
                articleDateFormatter,
                assetAccess,
                clock,
                dateFormatters,
                layoutSpec,
                log,
                scaler,
                screenLayouter,
                typefaceMetrics,
                viewInfo
            )
        )
    }
}
